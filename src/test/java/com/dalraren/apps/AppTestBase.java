package com.dalraren.apps;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/** Launches MainActivity as the launcher does and calls its bridges as a page's script would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    MainActivity activity;
    WebView view;
    ShadowWebView webView;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = shadowOf(view);
    }

    Object call(String bridge, String name, Object... args) throws Exception {
        Object target = webView.getJavascriptInterface(bridge);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(bridge + "." + name);
    }
}
