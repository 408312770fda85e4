package com.obvavia.longrange;

import com.obvavia.Application;

/** The application state of this app; the main activity is reached through it. */
public class LRApplication extends Application {
}
