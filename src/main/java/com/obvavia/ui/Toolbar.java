package com.obvavia.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.AppResourceManager;
import com.obvavia.StringUtil;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.NVUIFunction;
import com.obvavia.longrange.R;

public class Toolbar extends ViewGroup
{

    public static class ButtonItem extends Item
    {
        public ButtonItem(int key)
        {
            super(key);
        }

        public ButtonItem(int key, int imageResourceId)
        {
            super(key);
            setImageResource(imageResourceId);
        }

        public ButtonItem(int key, String text)
        {
            super(key);
            setText(text);
        }

        public ButtonItem(int key, int textResourceId, int imageResourceId)
        {
            this(key, textResourceId, imageResourceId, HorizontalAlignment.LEFT);
        }

        public ButtonItem(int key, int textResourceId, int imageResourceId, HorizontalAlignment position)
        {
            super(key);
            setText(AppResourceManager.getString(textResourceId));
            setImageResource(imageResourceId);
            setPosition(position);
        }

        public ButtonItem(int key, String text, int imageResourceId)
        {
            this(key, text, imageResourceId, HorizontalAlignment.LEFT);
        }

        public ButtonItem(int key, String text, int imageResourceId, HorizontalAlignment position)
        {
            super(key);
            setText(text);
            setImageResource(imageResourceId);
            setPosition(position);
        }

        public ButtonItem(int key, String text, Drawable image)
        {
            super(key);
            setText(text);
            setImage(image);
        }
    }

    public static interface OnActionListener
    {
        public void action(int item);
    }

    public static class Item
    {
        public Item()
        {
            mKey = 0;
        }

        public Item(int key)
        {
            mKey = key;
        }

        public int getKey()
        {
            return mKey;
        }

        /**
         * Set the hide image.
         * 
         * @param hideImage the hideImage to set
         */
        public void setHideImage(boolean hideImage)
        {
            mHideImage = hideImage;
        }

        public void setImage(Drawable image)
        {
            mImage = image;
        }

        public void setImageResource(int imageResourceId)
        {
            mImageResourceId = imageResourceId;
        }

        public void setText(String text)
        {
            mText = text;
        }

        /**
         * Gets the image.
         * 
         * @return the image
         */
        public Drawable getImage()
        {
            return mImage;
        }

        /**
         * Gets the image resource id.
         * 
         * @return the imageResourceId
         */
        public int getImageResourceId()
        {
            return mImageResourceId;
        }

        /**
         * Gets the text.
         * 
         * @return the text
         */
        public String getText()
        {
            return mText;
        }

        /**
         * Should hide image.
         * 
         * @return true, if the image should be hidden
         */
        public boolean shouldHideImage()
        {
            return mHideImage;
        }

        /**
         * Gets the tag.
         * 
         * @return the tag object
         */
        public Object getTag()
        {
            return mTag;
        }

        /**
         * Sets the tag.
         * 
         * @param tag the tag
         */
        public void setTag(Object tag)
        {
            mTag = tag;
        }

        /**
         * Sets the position.
         * 
         * @param position the position to set
         */
        public void setPosition(HorizontalAlignment position)
        {
            mPosition = position;
        }

        /**
         * Gets the position.
         * 
         * @return the position
         */
        public HorizontalAlignment getPosition()
        {
            return mPosition;
        }

        private final int mKey;
        private String mText;
        private Drawable mImage;
        private Object mTag;
        private boolean mHideImage;
        private int mImageResourceId;
        HorizontalAlignment mPosition = HorizontalAlignment.LEFT;
    }

    public Toolbar(Context context)
    {
        this(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.toolbar);
    }

    public Toolbar(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);

        // The inner Button reads mItemStyle, which is already initialised here. The default text
        // colour therefore comes from the item style.
        mDefaultForeground = new Button(context).getTextColors().getDefaultColor();
        // mCurrentForeground starts at a fixed value, so this call only refreshes anything when the
        // style's colour differs from it.
        setForegroundColor(mDefaultForeground);
    }

    /**
     * Sets the item style.
     * 
     * @param itemStyle the style attribute used for the item buttons
     */
    public void setItemStyle(int itemStyle)
    {
        // Only buttons created afterwards use the new style, so call this before setItems.
        mItemStyle = itemStyle;
    }

    /**
     * Set display text.
     * 
     * @param displayText the displayText to set
     */
    public void setDisplayText(boolean displayText)
    {
        // Takes effect when an item is next visualised, for example through setItems.
        mDisplayText = displayText;
    }

    /**
     * Sets the wrap contents.
     * 
     * @param wrapContents the wrapContents to set. If true, items that don't fit continue on a new row
     */
    public void setWrapContents(boolean wrapContents)
    {
        mWrapContents = wrapContents;
    }

    /**
     * Sets the alignment.
     * 
     * @param alignment the alignment to set
     */
    public void setAlignment(HorizontalAlignment alignment)
    {
        mAlignment = alignment;
    }

    /**
     * Find item by key.
     * 
     * @param key the key
     * @return the item
     */
    public Item findItemByKey(int key)
    {
        // Returns the first item with the key, or null. Duplicate keys after the first are never
        // found.
        Item result = null;

        Item[] items = mItems;
        if (items != null)
        {
            for (Item item : items)
            {
                if (item.getKey() == key)
                {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Attach the items to display.
     * 
     * @param items List of items to display
     */
    public void setItems(Item[] items)
    {
        // Replaces all children. Passing null leaves the toolbar empty.
        removeAllViews();

        mItems = items;
        if (items != null)
        {
            for (Item item : items)
            {
                // Only ButtonItem gets a view. Other items stay in mItems and can be found by key,
                // but they are never shown or clickable.
                View view = createViewForItem(item);
                if (view != null)
                {
                    addView(view);
                }
            }
        }
    }

    /**
     * Sets the item text.
     * 
     * @param item Item to update
     * @param text Text to set
     */
    public void setItemText(Item item, String text)
    {
        final int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; ++i)
        {
            View view = getChildAt(i);
            Item viewItem = getViewItem(view);

            // Matches by identity, not by key, so the item must be the same instance passed to
            // setItems.
            if (viewItem == item)
            {
                viewItem.setText(text);
                visualiseItem(view);
                break;
            }
        }
    }

    /**
     * Enable or not the item.
     * 
     * @param item Item to eable/disable
     * @param enable Is enabled
     */
    public void enableItem(Item item, boolean enable)
    {
        final int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; ++i)
        {
            View view = getChildAt(i);
            Item viewItem = getViewItem(view);

            if (viewItem == item)
            {
                if (view.isEnabled() != enable)
                {
                    view.setEnabled(enable);
                    visualiseItem(view);
                }
                break;
            }
        }
    }
    
    /**
     * Enable or not all the item.
     * 
     * @param enable Is enabled
     */
    public void enableAllItem(boolean enable)
    {
        final int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; ++i)
        {
            View view = getChildAt(i);

            if (view.isEnabled() != enable)
            {
                view.setEnabled(enable);
                visualiseItem(view);
            }
        }
    }

    /**
     * Show item.
     * 
     * @param item the item
     * @param visibility one of VISIBLE, INVISIBLE, or GONE.
     */
    public void showItem(Toolbar.Item item, int visibility)
    {
        Toolbar.Item viewItem;

        final int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; ++i)
        {
            View view = getChildAt(i);
            viewItem = getViewItem(view);

            if (viewItem == item)
            {
                // Switch with specific constant (otherwise, assume this is NOP)
                if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE)
                {
                    view.setVisibility(visibility);
                }
                break;
            }
        }
    }
    
    /**
     * Show item.
     * 
     * @param item the item
     * @param show Show the UI component
     */
    public void showItem(Toolbar.Item item, boolean show)
    {
        Toolbar.Item viewItem;

        final int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; ++i)
        {
            View view = getChildAt(i);
            viewItem = getViewItem(view);

            if (viewItem == item)
            {
                // Hiding uses GONE. Since measuring skips every non-VISIBLE child, this frees the
                // item's slot.
                boolean isCurrentlyShown = view.getVisibility() == View.VISIBLE;
                if (isCurrentlyShown != show)
                {
                    view.setVisibility(show ? View.VISIBLE : View.GONE);
                }
                break;
            }
        }
    }
    
    /**
     * Enable or not the item.
     * 
     * @param key The key of the toolbar item
     * @param enable Is enabled
     */
    public void enableItem(int key, boolean enable)
    {
        final int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; ++i)
        {
            View view = getChildAt(i);
            Item viewItem = getViewItem(view);

            if (viewItem != null && viewItem.getKey() == key)
            {
                if (view.isEnabled() != enable)
                {
                    view.setEnabled(enable);
                    visualiseItem(view);
                }
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackgroundColor(int color)
    {
        // mCurrentBackground starts at 0, so an initial call with 0 changes nothing.
        if (color != mCurrentBackground)
        {
            if (ColorUtil.isUndefined(color))
            {
                super.setBackgroundDrawable(mDefaultBackground);
            }
            else
            {
                super.setBackgroundColor(color);
            }

            mCurrentBackground = color;
        }
    }

    /**
     * Sets the foreground color.
     * 
     * @param color the new foreground color
     */
    public void setForegroundColor(int color)
    {
        if (color != mCurrentForeground)
        {
            mCurrentForeground = color;
            final int childrenCount = getChildCount();
            for (int i = 0; i < childrenCount; ++i)
            {
                visualiseItem(getChildAt(i));
            }
        }
    }

    /**
     * Gets the view item.
     * 
     * @param view View where we want to retreive the associated item
     * @return Associated item of the view
     */
    private Item getViewItem(View view)
    {
        return view.getTag() instanceof Item ? (Item) view.getTag() : null;
    }

    /**
     * Clear items.
     */
    public void clearItems()
    {
        setItems(null);
    }

    /**
     * Creates the view for item.
     * <p/>
     * Define the view of the item
     * 
     * @param item Item to display
     * @return the created view
     */
    private View createViewForItem(Item item)
    {
        Button view = null;

        if (item instanceof ButtonItem)
        {
            view = new Button(getContext());
            // No background, so the toolbar background shows through. The pressed state is drawn
            // by the inner Button.
            view.setBackgroundDrawable(null);

            view.setOnClickListener(mItemClickListener);
            // The tag links the view to its item. Lookups, visualisation and clicks all rely on
            // it.
            view.setTag(item);
            view.setGravity(Gravity.CENTER_VERTICAL);
        }

        if (view != null)
        {
            visualiseItem(view);
        }

        return view;
    }

    /**
     * Visualise item.
     * 
     * @param view View of the item to update
     */
    private void visualiseItem(View view)
    {
        // Every child is created with its Item as tag, so the tag is non-null here.
        Item item = (Item) view.getTag();
        boolean isEnabled = view.isEnabled();

        if (view instanceof Button)
        {
            Button button = (Button) view;
            button.setCompoundDrawablePadding(0);

            Drawable image = item.getImage();
            // An explicit Drawable wins over a resource id, and id 0 means no image. Resource
            // icons are tinted by enabled state, which is why enabling or disabling an item calls
            // this again.
            if (image == null && item.getImageResourceId() != 0)
            {
                // Regular or disabled item icon color
                int iconColorAttr = isEnabled ? R.attr.toolbarIconColor : R.attr.toolbarDisabledIconColor;
                image = AppResourceManager.getDrawable(item.getImageResourceId(), iconColorAttr);
            }
            if (image != null && !item.shouldHideImage())
            {
                if (!ColorUtil.isUndefined(mCurrentForeground))
                {
                    // Only bitmap images can be tinted; other drawables are shown as they are
                    if (image instanceof BitmapDrawable)
                    {
                        button.setCompoundDrawablesWithIntrinsicBounds(
                                BitmapUtil.monochrome((BitmapDrawable) image, mCurrentForeground), null, null, null);
                    }
                    else
                    {
                        button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
                    }
                }
                else
                {
                    button.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
                }
            }

            // Text is shown when text display is on, or when no image will be shown in its place.
            // Blank or whitespace-only text clears the button's text.
            if (mDisplayText || image == null || item.shouldHideImage())
            {
                final String text = item.getText();
                if (!StringUtil.isNullOrEmpty(text, true))
                {
                    button.setText(text);
                    // The padding was reset to 0 above. It only separates the image from the text
                    // when text is actually shown.
                    button.setCompoundDrawablePadding(5);

                    int textColor;
                    if (!ColorUtil.isUndefined(mCurrentForeground))
                    {
                        textColor = mCurrentForeground;
                    }
                    else
                    {
                        textColor = mDefaultForeground;
                    }
                    button.setTextColor(textColor);
                }
                else
                {
                    button.setText(null);
                }
            }
        }
    }

    /**
     * Gets the items.
     * 
     * @return Items of the view
     */
    public Item[] getItems()
    {
        return mItems;
    }

    /**
     * Sets a callback to be invoked when an item is action by the user
     * 
     * @param listener Listener to attach to
     */
    public void setOnActionListener(OnActionListener listener)
    {
        mOnActionListener = listener;
    }

    private static boolean isViewVisible(View view)
    {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Each visible child gets an (x, y) slot from three cursors. The left cursor starts 5 px
        // in and moves right, the right cursor starts 5 px from the right edge and moves left, and
        // the centre cursor starts at the middle and moves left by half of each item. All three
        // share y, so a wrap in any column moves every later item down.
        Size size = Size.fromMeasureSpec(widthMeasureSpec, heightMeasureSpec);

        int width = 0;
        int height = 0;
        int widthLeft = 5;
        int widthRight = size.getWidth() - 5;
        int widthCenter = size.getWidth() / 2;
        final int childrenCount = getChildCount();
        int y = 0;

        int centerStart = 0;
        for (int index = 0; index < childrenCount; ++index)
        {
            View view = getChildAt(index);
            Item item = getViewItem(view);
            boolean isViewVisible = isViewVisible(view);

            // Override only if the global location is set
            if (mAlignment != null)
            {
                // The toolbar-wide alignment is written into each item itself. It stays on the
                // item even if the alignment is later set back to null.
                item.setPosition(mAlignment);
            }

            // Only VISIBLE children take a slot. INVISIBLE items, not just GONE ones, give up
            // their space in this layout.
            if (isViewVisible)
            {
                // Measure with unspecified specs so each button reports its natural size. Wrapping
                // and placement depend on these widths.
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                // Start a new row when the item no longer fits in its column
                final boolean startNewRow = mWrapContents && ((item.getPosition() == HorizontalAlignment.LEFT && (widthLeft > 5 && widthLeft + view.getMeasuredWidth() >= size.getWidth()))
                                        || (item.getPosition() == HorizontalAlignment.RIGHT && (widthRight < size.getWidth() - 5 && widthRight - view.getMeasuredWidth() <= 0)) || (item.getPosition() == HorizontalAlignment.CENTER && (widthCenter < size.getWidth() / 2 && widthCenter - view.getMeasuredWidth() / 2 <= 0)));

                // A column only wraps once it already holds an item on the current row (the cursor
                // has moved from its start). A single item wider than the toolbar therefore stays
                // on its row instead of wrapping forever. Width 300: with the left cursor at 133
                // after two items, an 180-wide item wraps because 133 + 180 >= 300.
                if (startNewRow)
                {
                    // The new row starts below everything placed so far, in any column, plus the
                    // vertical cell spacing.
                    y = height + mCellSpacing.getHeight();
                    if (item.getPosition() == HorizontalAlignment.LEFT)
                    {
                        widthLeft = 5;
                    }
                    else if (item.getPosition() == HorizontalAlignment.RIGHT)
                    {
                        widthRight = size.getWidth() - 5;
                    }
                    else if (item.getPosition() == HorizontalAlignment.CENTER)
                    {
                        widthCenter = size.getWidth() / 2;
                        // Remember where the current centre row begins, so only that row is
                        // re-laid when it grows.
                        centerStart = index;
                    }
                }

                if (item.getPosition() == HorizontalAlignment.LEFT)
                {
                    AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(view, new Point(widthLeft, y));

                    widthLeft += view.getMeasuredWidth() + mCellSpacing.getWidth();
                    width = Math.max(width, widthLeft);
                }
                else if (item.getPosition() == HorizontalAlignment.RIGHT)
                {
                    widthRight -= view.getMeasuredWidth();
                    AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(view, new Point(widthRight, y));

                    widthRight -= mCellSpacing.getWidth();
                    width = Math.max(width, size.getWidth() - widthRight);
                }
                else if (item.getPosition() == HorizontalAlignment.CENTER)
                {
                    // Moves the centre cursor left by half the new item plus spacing. Width 400
                    // gives a start of 200. A 60-wide item makes it 200 - 34 = 166, and a 40-wide
                    // one then makes it 166 - 24 = 142.
                    widthCenter -= (view.getMeasuredWidth() + mCellSpacing.getWidth()) / 2;
                    // The centred block spans from the cursor to its mirror on the other side, so
                    // it needs the width minus twice the cursor. For 400 and 166 that is 68.
                    width = Math.max(width, size.getWidth() - widthCenter - widthCenter);
                    int x = widthCenter;

                    // Re-places every visible centre item of this row from the new start, left to
                    // right, so the row stays centred. With the figures above, the items land at
                    // 142 and 142 + 68 = 210.
                    for (int i = centerStart; i < childrenCount; ++i)
                    {
                        View rowView = getChildAt(i);
                        Item rowItem = getViewItem(rowView);
                        if (isViewVisible(rowView) && rowItem.getPosition() == HorizontalAlignment.CENTER)
                        {
                            AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(rowView, new Point(x, y));
                            x += rowView.getMeasuredWidth() + mCellSpacing.getWidth();
                        }
                    }
                }

                height = Math.max(height, y + view.getMeasuredHeight());
            }
        }

        // EXACTLY takes the parent's size as is and AT_MOST caps the content size. With
        // UNSPECIFIED the content size computed above is kept.
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == View.MeasureSpec.EXACTLY)
        {
            width = size.getWidth();
        }
        else if (widthMode == View.MeasureSpec.AT_MOST)
        {
            width = Math.min(width, size.getWidth());
        }

        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == View.MeasureSpec.EXACTLY)
        {
            height = size.getHeight();
        }
        else if (heightMode == View.MeasureSpec.AT_MOST)
        {
            height = Math.min(height, size.getHeight());
        }

        setMeasuredDimension(width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        final int childrenCount = getChildCount();
        for (int index = 0; index < childrenCount; ++index)
        {
            View view = getChildAt(index);
            if (!isViewVisible(view))
                continue;

            AbsLayoutParams.layoutViewWithCurrentParams(view);
        }
        
        // Colours are pulled from the global toolbar settings on every layout pass. Both setters
        // return early when the colour is unchanged, so repeated layouts do not re-tint every
        // item.
        this.setBackgroundColor(NVUIFunction.toolbarBackgroundColor());
        this.setForegroundColor(NVUIFunction.toolbarForegroundColor());
    }

    /**
     * The Class ItemClickListener.
     */
    private class ItemClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (mOnActionListener != null)
            {
                Item item = (Item) v.getTag();
                if (item != null)
                {
                    // Listeners receive only the key, so items that share a key cannot be told
                    // apart.
                    mOnActionListener.action(item.getKey());
                }
            }
        }
    }

    private class Button extends android.widget.Button
    {
        public Button(Context context)
        {
            super(context, null, mItemStyle);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            boolean result = false;

            if (isEnabled())
            {
                int action = event.getAction();
                switch (action)
                {
                case MotionEvent.ACTION_DOWN:
                    // Disabled buttons get no pressed background but still pass the event to the
                    // platform handler below.
                    setBackgroundResource(AppResourceManager.getResourceIdFromAttribute(R.attr.toolbarItemPushedBackground));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setBackgroundDrawable(null);
                    break;
                }
            }

            result = super.onTouchEvent(event);

            return result;
        }
    }

    private boolean mDisplayText;
    private Item[] mItems;
    private final ItemClickListener mItemClickListener = new ItemClickListener();
    private OnActionListener mOnActionListener;
    private boolean mWrapContents = true;
    /**
     * Field initialisers run after the super constructor, so this captures the background the
     * style applied. setBackgroundColor restores it for an undefined colour.
     */
    private final Drawable mDefaultBackground = getBackground();
    /**
     * Default foreground color
     */
    private final int mDefaultForeground;

    /**
     * The current background color
     */
    private int mCurrentBackground;

    /**
     * The current foreground color
     */
    private int mCurrentForeground = ColorUtil.UNDEFINED;

    private int mItemStyle = R.attr.toolbarItem;
    private HorizontalAlignment mAlignment;
    /**
     * Gap in pixels between items in a row and between rows.
     */
    private final Size mCellSpacing = new Size(8, 8);
}
