/*
 * Base type for features that WSFunc builds by reflection: each receives a Context in its
 * constructor, and WSFunc then calls load() once.
 */
package kr.co.fenlera.common.func;

import android.content.Context;

public abstract class FuncInstance {

    protected Context context;

    public FuncInstance(Context context){
        this.context = context;
    }

    public abstract void load();
}
