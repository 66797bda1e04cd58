// Replacement of xUtils 3 written for this project: @ContentView, @ViewInject and @Event injection.
package org.xutils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public final class ViewInjector {

    ViewInjector() {
    }

    /** Sets the activity's content view from @ContentView, then fills its views and binds its handlers. */
    public void inject(Activity activity) {
        ContentView contentView = findContentView(activity.getClass());
        if (contentView != null) {
            activity.setContentView(contentView.value());
        }
        injectObject(activity, activity.getWindow().getDecorView());
    }

    /** Inflates the layout of @ContentView, fills the views and binds the handlers; returns the view. */
    public View inject(Object fragment, LayoutInflater inflater, ViewGroup container) {
        ContentView contentView = findContentView(fragment.getClass());
        if (contentView == null) {
            return null;
        }
        View view = inflater.inflate(contentView.value(), container, false);
        injectObject(fragment, view);
        return view;
    }

    private static ContentView findContentView(Class<?> type) {
        for (Class<?> c = type; isOwn(c); c = c.getSuperclass()) {
            ContentView contentView = c.getAnnotation(ContentView.class);
            if (contentView != null) {
                return contentView;
            }
        }
        return null;
    }

    private static boolean isOwn(Class<?> c) {
        if (c == null) {
            return false;
        }
        String name = c.getName();
        return !name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("android.") && !name.startsWith("androidx.");
    }

    private static void injectObject(Object handler, View root) {
        try {
            for (Class<?> c = handler.getClass(); isOwn(c); c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    ViewInject viewInject = field.getAnnotation(ViewInject.class);
                    View view = viewInject == null ? null : root.findViewById(viewInject.value());
                    if (view != null) {
                        field.setAccessible(true);
                        field.set(handler, view);
                    }
                }
                for (Method method : c.getDeclaredMethods()) {
                    Event event = method.getAnnotation(Event.class);
                    if (event == null) {
                        continue;
                    }
                    method.setAccessible(true);
                    for (int id : event.value()) {
                        View view = root.findViewById(id);
                        if (view != null) {
                            bind(view, event.type(), handler, method);
                        }
                    }
                }
            }
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new RuntimeException("view injection failed for " + handler.getClass().getName(), e);
        }
    }

    /** Sets on the view a listener of the given interface that calls the handler method. */
    private static void bind(View view, final Class<?> type, final Object handler, final Method method)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method called, Object[] args) throws Throwable {
                if (called.getDeclaringClass() == Object.class) {
                    if (called.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    if (called.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    return type.getName() + " -> " + method.getName();
                }
                Object result = null;
                if (Arrays.equals(called.getParameterTypes(), method.getParameterTypes())) {
                    try {
                        result = method.invoke(handler, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
                if (called.getReturnType() == boolean.class) {
                    return result instanceof Boolean ? result : Boolean.FALSE;
                }
                return null;
            }
        });
        view.getClass().getMethod("set" + type.getSimpleName(), type).invoke(view, listener);
    }
}
