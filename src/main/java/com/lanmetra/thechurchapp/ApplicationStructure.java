/*
 * Home handler whose navigation items are read from JSON straight into the existing object.
 * createGsonBuilder registers an InstanceCreator that returns this instance, so Gson fills these
 * fields instead of building a new structure, and only @Expose fields such as items are read. The
 * intent it builds targets MainActivity and carries the home instance's app key.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapterFactory;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import java.lang.reflect.Type;
import java.util.List;

public class ApplicationStructure extends NavigationHandler
{
    @Expose
    @SerializedName(value = "items")
    public List<NavigationItem> navigationItems;

    public ApplicationStructure()
    {
        this.type = HandlerType.Home;
        handlerName = "home";
    }


    public boolean hasContent()
    {
        // False for a null or empty item list, while hasData below always reports true.
        return navigationItems != null && navigationItems.size() > 0;
    }

    @Override
    public boolean hasData()
    {
        return true;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return MainActivity.class;
    }

    @Override
    public ContentParser getParser()
    {
        return new StructureParser();
    }

    @Override
    public GsonBuilder createGsonBuilder()
    {
        final ApplicationStructure structure = this;

        // Deserialize into this instance instead of a new one
        InstanceCreator<ApplicationStructure> creator = new InstanceCreator<ApplicationStructure>()
        {
            public ApplicationStructure getStructure(Type type)
            {
                return structure;
            }

            @Override
            public ApplicationStructure createInstance(Type type)
            {
                return getStructure(type);
            }
        };

        // Registering the creator under getClass() binds it to the runtime class, so a subclass
        // instance is also filled in place.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(HandlerTypeAdapterFactory.INSTANCE).registerTypeAdapter(this.getClass(), creator);
    }

    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = super.getIntent(context);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, finishing activities
        // above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("appKey", ApplicationInstance.getHomeInstance().getAppKey());

        //return intent to launch activity
        return intent;
    }
}
