/*
 * Keeps one process-wide registry of FuncInstance objects built from AppProperties. load scans the
 * property keys, creates each configured class through its (Context) constructor, calls its load()
 * and stores it under a short name. instance later looks that name up. The registry is filled only
 * by load, so instance returns null until load has run for that name.
 */
package kr.co.fenlera.common.func;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Set;

import kr.co.fenlera.common.AppProperties;

public class WSFunc {

    /**
     * Lazily created singleton, guarded by the class lock in getInstance.
     */
    private static WSFunc _func = null;

    /**
     * Keyed by the text between "app.func." and ".class" in the property key.
     */
    private HashMap<String,FuncInstance> instances = new HashMap<>();

    private WSFunc(){}

    public static WSFunc getInstance(){
        synchronized (WSFunc.class){
            if( _func == null )
                _func = new WSFunc();
        }
        return _func;
    }

    public void load( Context context ){
        Set<String> keys = (Set<String>) (Set) AppProperties.getInstance().keys();
        for( String key : keys ){
            // Only keys shaped like "app.func.<name>.class" are used; their value must be a fully
            // qualified class name with a public (Context) constructor.
            if( key.startsWith("app.func.") && key.endsWith(".class") ){
                String value = AppProperties.getInstance().get(key);
                try {
                    Class<?> clazz = Class.forName( value );
                    FuncInstance instance = (FuncInstance)clazz.getConstructor(Context.class).newInstance(context);
                    instance.load();
                    // For example, "app.func.login.class" is stored as "login". A class that fails
                    // any reflective step is printed and skipped, so the other entries still load.
                    instances.put(key.substring("app.func.".length(), key.length() - ".class".length()), instance);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for a name that was never configured or whose class failed to load.
     */
    public FuncInstance instance(String className){
        return instances.get(className);
    }
}
