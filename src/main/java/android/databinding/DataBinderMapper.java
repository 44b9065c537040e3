package android.databinding;

import android.view.View;

import java.lang.reflect.Constructor;

/**
 * The app's layout-to-binding table, which DataBindingUtil asks for the binding of an inflated
 * layout. A single-root layout is found by its root's "layout/name_0" tag, a merge layout (several
 * roots) by its name. Classes are named by string, so a layout whose binding is not built yet
 * still inflates, only without a binding.
 */
class DataBinderMapper {
    private static final String HEADER = "com.lanmetra.thechurchapp.header.";

    private static final String[][] ROOT_TAGS = {
            {"layout/splash_0", "SplashBinding"},
            {"layout/settings_icon_header_0", "SettingsIconHeaderBinding"},
            {"layout/app_menu_icon_header_0", "ProfileHeaderBinding"},
            {"layout/media_info_view_0", "MediaAlbumTextBinding"},
            {"layout/media_bottom_controls_0", "MediaBottomBarBinding"},
    };

    private static final String[][] MERGE_LAYOUTS = {
            {"media_layout", "NowPlayingBinding"},
            {"media_video_frame", "VideoPlayerBinding"},
            {"media_album_view", "ImageViewsBinding"},
    };

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View root, int layoutId) {
        final Object tag = root.getTag();
        for (String[] entry : ROOT_TAGS) {
            if (entry[0].equals(tag)) {
                return create(entry[1], View.class, bindingComponent, root);
            }
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] roots, int layoutId) {
        final String name = roots[0].getResources().getResourceEntryName(layoutId);
        for (String[] entry : MERGE_LAYOUTS) {
            if (entry[0].equals(name)) {
                return create(entry[1], View[].class, bindingComponent, roots);
            }
        }
        return null;
    }

    private static ViewDataBinding create(String className, Class<?> rootType, DataBindingComponent bindingComponent,
            Object root) {
        final Class<?> bindingClass;
        try {
            bindingClass = Class.forName(HEADER + className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            Constructor<?> constructor = bindingClass.getConstructor(DataBindingComponent.class, rootType);
            return (ViewDataBinding) constructor.newInstance(bindingComponent, root);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot bind " + className, e);
        }
    }
}
