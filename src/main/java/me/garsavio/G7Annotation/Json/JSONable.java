/*
 * A two-way JSON contract: fromJSONObject fills the object from a JSONObject, and toJSONObject
 * writes it back out.
 */
package me.garsavio.G7Annotation.Json;

import org.json.JSONObject;

/**
 * An object that fills itself from JSON and writes itself as JSON.
 */
public interface JSONable {
    Object fromJSONObject(JSONObject jObj);

    JSONObject toJSONObject();
}
