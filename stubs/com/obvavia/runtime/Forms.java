/*
 * Part of the runtime stand-in (the app's native C++ runtime is an engine and is not rebuilt here).
 * It opens the first form of the app definition (src/main/assets/app.json, format in README):
 * it creates each element's class by name, gives it its handle and model, hands it the properties
 * that it has NI_updateProperty (or NI_set) methods for, adds it to its container and drives the
 * element life cycle. It also holds the runtime's form logic that LRContainer calls: the layout of
 * a container's children from their frames, grid lines, focus and the form flag.
 * It calls the elements' runtime entry points by reflection, as native code calls them.
 */
package com.obvavia.runtime;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.Application;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.longrange.forms.LRContainer;
import com.obvavia.longrange.forms.LRElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Forms {

	private static final String[][] TYPES = {
		{"container", "LRContainer"}, {"barcode", "LRBarcode"}, {"image", "LRImage"},
		{"map", "LRMap"}, {"webview", "LRWebView"},
	};

	private static JSONObject sSettings = new JSONObject();
	private static long sForm;

	private Forms() {
	}

	/** Reads the app definition and creates, fills and visualises its first form. */
	public static LRContainer openFirstForm() {
		try (InputStream in = Application.getAppContext().getAssets().open("app.json")) {
			JSONObject definition = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			sSettings = definition.optJSONObject("settings") != null ? definition.getJSONObject("settings") : new JSONObject();
			JSONObject form = definition.getJSONObject("form");
			form.put("type", "container");
			LRContainer container = (LRContainer)createElement(form, 0);
			sForm = container.peer();
			NativeRuntime.set(sForm, "isForm", true);
			String focus = form.optString("focus", null);
			if (focus != null && element(focus) != null)
				requestFocus(container, 2, element(focus));
			return container;
		} catch (Exception e) {
			throw new IllegalStateException("cannot open the app definition app.json", e);
		}
	}

	/** The handle of the first form. */
	public static long form() {
		return sForm;
	}

	/** The element of the first form (or of a container in it) with that name, or null. */
	public static LRElement element(String name) {
		for (long handle : allElements(sForm))
			if (name.equals(NativeRuntime.get(handle, "name")))
				return (LRElement)NativeRuntime.object(handle);
		return null;
	}

	/** The handles of a container's elements, depth first. */
	public static List<Long> allElements(long container) {
		List<Long> all = new ArrayList<>();
		for (long child : children(container)) {
			all.add(child);
			all.addAll(allElements(child));
		}
		return all;
	}

	/** Ends the form: each element finalises its editing (containers before their children), then is disposed. */
	public static void close(LRContainer form) {
		close(form.peer());
		sForm = 0;
	}

	private static void close(long handle) {
		Object element = NativeRuntime.object(handle);
		call(element, "finaliseEditing");
		for (long child : children(handle))
			close(child);
		call(element, "dispose");
		NativeRuntime.release(handle);
	}

	/**
	 * Asks the form to move the focus to target (focus request 2), or to clear it (1, target
	 * null): the form acts on it after the layout that follows its next visualise.
	 */
	public static void requestFocus(LRContainer form, int request, LRElement target) {
		form.formInfo().focusRequest = request;
		form.formInfo().focusRequestTarget = target;
		call(form, "visualise");
		((ViewGroup)form.getOuterView()).getChildAt(0).requestLayout();
	}

	/** A colour of the definition's settings ("#AARRGGBB", "#RRGGBB" or a number), or undefined. */
	public static int colorSetting(String name) {
		Object value = sSettings.opt(name);
		return value == null ? ColorUtil.UNDEFINED : color(value);
	}

	private static LRElement createElement(JSONObject definition, long parent) throws JSONException, ReflectiveOperationException {
		String type = definition.getString("type");
		String name = definition.optString("name", type);
		LRElement element = newElement(type);
		long handle = NativeRuntime.create(element);
		element.setNativePeer(handle);
		JSONObject frame = definition.optJSONObject("frame");
		NativeRuntime.set(handle, "type", type);
		NativeRuntime.set(handle, "name", name);
		for (String key : new String[] {"x", "y", "width", "height"})
			NativeRuntime.set(handle, key, frame == null ? 0 : frame.optInt(key));
		NativeRuntime.set(handle, "children", new ArrayList<Long>());
		JSONObject properties = definition.optJSONObject("properties") != null ? definition.getJSONObject("properties") : new JSONObject();
		properties.put("zIndex", definition.optInt("zIndex"));
		for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = toJava(properties.get(key));
			NativeRuntime.set(handle, key, value);
			updateProperty(element, key, value);
		}
		if (parent != 0) {
			children(parent).add(handle);
			call(NativeRuntime.object(parent), "NI_addChild", element);
		}
		call(element, "visualise");
		JSONArray elements = definition.optJSONArray("elements");
		for (int i = 0; elements != null && i < elements.length(); i++)
			createElement(elements.getJSONObject(i), handle);
		return element;
	}

	/** The element class of the type. */
	private static LRElement newElement(String type) throws ReflectiveOperationException {
		for (String[] known : TYPES) {
			if (known[0].equals(type)) {
				Constructor<?> constructor = Class.forName("com.obvavia.longrange.forms." + known[1]).getDeclaredConstructor();
				constructor.setAccessible(true);
				return (LRElement)constructor.newInstance();
			}
		}
		throw new IllegalArgumentException("unknown element type " + type);
	}

	/** Hands a property to the element's NI_updateProperty<Name> (or NI_set<Name>) method, if it has one. */
	private static void updateProperty(Object element, String name, Object value) {
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method method = find(element.getClass(), "NI_updateProperty" + suffix, 1);
		if (method == null)
			method = find(element.getClass(), "NI_set" + suffix, 1);
		if (method == null)
			return;
		try {
			method.invoke(element, convert(value, method.getParameterTypes()[0]));
		} catch (ReflectiveOperationException | IllegalArgumentException | ClassCastException e) {
			Application.trace("runtime: property " + name + " not handed to " + element.getClass().getSimpleName() + ": " + e);
		}
	}

	private static Object convert(Object value, Class<?> type) {
		if (type == int.class || type == Integer.class)
			return value instanceof String ? color(value) : ((Number)value).intValue();
		if (type == long.class)
			return ((Number)value).longValue();
		if (type == double.class)
			return ((Number)value).doubleValue();
		if (type == float.class)
			return ((Number)value).floatValue();
		if (type == String.class)
			return String.valueOf(value);
		if (type == ByteBuffer.class)
			return ByteBuffer.wrap(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
		if (type == String[].class) {
			Object[] array = (Object[])value;
			String[] strings = new String[array.length];
			for (int i = 0; i < array.length; i++)
				strings[i] = String.valueOf(array[i]);
			return strings;
		}
		return value;
	}

	private static Object toJava(Object json) throws JSONException {
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray)json;
			Object[] values = new Object[array.length()];
			for (int i = 0; i < values.length; i++)
				values[i] = toJava(array.get(i));
			return values;
		}
		if (json instanceof Long && (Long)json == ((Long)json).intValue())
			return ((Long)json).intValue();
		return json;
	}

	private static int color(Object value) {
		return value instanceof String ? Color.parseColor((String)value) : ((Number)value).intValue();
	}

	@SuppressWarnings("unchecked")
	private static List<Long> children(long container) {
		return (List<Long>)NativeRuntime.get(container, "children");
	}

	/** Calls a method of the element by name whatever its access, as native code does. */
	private static void call(Object target, String name, Object... args) {
		Method method = find(target.getClass(), name, args.length);
		try {
			method.invoke(target, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(name + " of " + target.getClass().getSimpleName(), e);
		}
	}

	private static Method find(Class<?> type, String name, int parameterCount) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	// The runtime side of LRContainer's natives.

	/**
	 * Places the container's children at their frames (dp, converted to pixels) and returns
	 * {content width, content height (dp), grid lines...}: the content reaches the right and bottom
	 * edges of the farthest frames; each grid line of the container's "gridLines" property is
	 * {x1, y1, x2, y2, colour} in dp.
	 */
	public static Object[] layoutElements(long container, int containerWidth, int containerHeight) {
		int contentWidth = 0, contentHeight = 0;
		for (long child : children(container)) {
			int x = NativeRuntime.getInt(child, "x"), y = NativeRuntime.getInt(child, "y");
			int w = NativeRuntime.getInt(child, "width"), h = NativeRuntime.getInt(child, "height");
			View view = ((LRElement)NativeRuntime.object(child)).getOuterView();
			int width = px(x + w) - px(x), height = px(y + h) - px(y);
			AbsLayoutParams.setViewLayoutParamsToRect(view, px(x), px(y), width, height);
			// Measured here so that a child whose content asked for a new layout is laid out again.
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			contentWidth = Math.max(contentWidth, x + w);
			contentHeight = Math.max(contentHeight, y + h);
		}
		Object[] gridLines = NativeRuntime.get(container, "gridLines", new Object[0]);
		Object[] result = new Object[2 + gridLines.length];
		result[0] = contentWidth;
		result[1] = contentHeight;
		for (int i = 0; i < gridLines.length; i++) {
			Object[] line = ((Object[])gridLines[i]).clone();
			if (line.length == 5)
				line[4] = color(line[4]);
			result[2 + i] = line;
		}
		Application.trace("runtime: layout of " + container + " in " + containerWidth + "x" + containerHeight + " dp -> " + NativeRuntime.describe(result));
		return result;
	}

	/** The element of the container that holds the focus (the innermost, through nested containers). */
	public static LRElement elementWithFocus(long container) {
		for (long child : children(container)) {
			LRElement element = (LRElement)NativeRuntime.object(child);
			if (element.getOuterView().hasFocus()) {
				LRElement inner = elementWithFocus(child);
				return inner != null ? inner : element;
			}
		}
		return null;
	}

	/** Records the form's size change for its script; the runtime takes it. */
	public static boolean onSizeChange(long container) {
		NativeRuntime.event(container, "onSizeChange");
		return true;
	}

	private static int px(int dp) {
		return (int)Application.convertDpToPixel(dp);
	}
}
