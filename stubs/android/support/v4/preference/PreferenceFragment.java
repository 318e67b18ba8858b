// Stand-in for the support-v4 PreferenceFragment backport (android.support.v4.preference), not served by Maven
// Central: hosts an android.preference screen in a support Fragment, shown in the ListView android.R.id.list.
package android.support.v4.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = newPreferenceManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare ListView built in code, with no layout inflated, unlike the backport, whose view
        // comes from a layout resource that holds the list.
        final ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    /** The list the screen is shown in; null before the view is made. */
    public ListView getListView() {
        final View view = getView();
        return view == null ? null : (ListView) view.findViewById(android.R.id.list);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager == null ? null : (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        // Binds as soon as the screen changes, on the caller's thread, while the framework's
        // PreferenceFragment, which this backport follows, posts the binding to its handler.
        if ((Boolean) invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen)) {
            bindPreferences();
        }
    }

    private void bindPreferences() {
        final PreferenceScreen screen = getPreferenceScreen();
        final View view = getView();
        final View list = view == null ? null : view.findViewById(android.R.id.list);
        if (screen != null && list instanceof ListView) {
            screen.bind((ListView) list);
        }
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            final Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreferenceManager newPreferenceManager(Activity activity) {
        try {
            final Constructor<PreferenceManager> c =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            return c.newInstance(activity, FIRST_REQUEST_CODE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
