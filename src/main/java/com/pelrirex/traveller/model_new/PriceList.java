/*
 * Serializable wrapper holding a list of Price entries under the field price.
 */
package com.pelrirex.traveller.model_new;

import com.pelrirex.traveller.js.BaseBean;

import java.io.Serializable;
import java.util.List;

public class PriceList extends BaseBean implements Serializable{
    public List<Price> price;
}
