/*
 * Base class whose toJson serializes any subclass through the shared JsonHelper singleton.
 */
package com.pelrirex.traveller.js;

public class BaseBean {
    public String toJson(){
        return JsonHelper.getInstance().toJson(this);
    }
}
