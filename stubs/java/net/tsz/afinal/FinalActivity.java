/* Stand-in for afinal's FinalActivity (library not served by any registry): after setContentView
   it fills @ViewInject fields by findViewById and wires their click="method" to a method(View) of
   the activity; initInjectedView does the same for any object (e.g. a fragment) over a view.
   It is a support FragmentActivity because the app's support fragments cast getActivity() to
   FinalActivity subclasses (e.g. ConversationFragment to IndexActivity). */
package net.tsz.afinal;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FinalActivity extends FragmentActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initInjectedView(this, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initInjectedView(this, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initInjectedView(this, getWindow().getDecorView());
    }

    public static void initInjectedView(Object injectedSource, View sourceView) {
        for (Class<?> c = injectedSource.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = sourceView.findViewById(inject.id());
                if (view == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(injectedSource, view);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new RuntimeException("Cannot inject view into field " + c.getName() + "." + field.getName(), e);
                }
                // Only a click handler is wired in this stub; afinal's ViewInject also takes
                // long-click, item-click and selection handlers, which this annotation does not
                // declare.
                if (inject.click().length() > 0) {
                    view.setOnClickListener(new MethodClickListener(injectedSource, inject.click()));
                }
            }
        }
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }

    /** Calls target.methodName(View) on click; the method is looked up when first clicked. */
    private static final class MethodClickListener implements View.OnClickListener {
        private final Object target;
        private final String methodName;
        private Method method;

        MethodClickListener(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
        }

        @Override
        public void onClick(View v) {
            try {
                if (method == null) {
                    method = findMethod(target.getClass(), methodName);
                }
                method.invoke(target, v);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        private static Method findMethod(Class<?> type, String name) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name, View.class);
                    m.setAccessible(true);
                    return m;
                } catch (NoSuchMethodException ignored) {
                    // keep looking in the superclass
                }
            }
            throw new IllegalStateException("No method " + name + "(View) on " + type.getName());
        }
    }
}
