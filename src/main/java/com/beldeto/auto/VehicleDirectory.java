/*
 * Looks up a vehicle's make, model and year, or the model names for a make and year, from the
 * public NHTSA vPIC API over HTTPS. decode and models check their input, then call get for one
 * JSON document and reduce its Results array to a few fields.
 */
package com.beldeto.auto;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class VehicleDirectory {

    private static JSONObject get(String path) throws Exception {
        // Redirects are not followed, so a 3xx reply fails the 200 check below like any other
        // status.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://vpic.nhtsa.dot.gov/api/vehicles/" + path + "?format=json").openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(2500); c.setReadTimeout(3000); c.setRequestProperty("Accept", "application/json");
        try { if (c.getResponseCode() != 200) throw new IOException("车型目录暂时无法连接");
            // The size check runs before each write: with 524,000 bytes held, another 4,096-byte
            // read would pass 524,288 and throw.
            try (InputStream stream = c.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int read;
                while ((read = stream.read(buffer)) != -1) { if (bytes.size()+read > 512*1024) throw new IOException("车型目录回应过长");
                    bytes.write(buffer, 0, read); }
                return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)); }
        } finally { c.disconnect(); }
    }

    static JSONObject decode(String vin) throws Exception {
        // Takes 11 characters with the ninth masked as '*'; the character class leaves out I, O
        // and Q.
        if (!vin.matches("[A-HJ-NPR-Z0-9]{8}\\*[A-HJ-NPR-Z0-9]{2}")) throw new IOException("车型特征格式无效");
        JSONArray rows = get("decodevinvalues/" + vin).getJSONArray("Results");
        // Anything other than exactly one result row gives an empty object, not an error.
        if (rows.length() != 1) return new JSONObject();
        JSONObject row = rows.getJSONObject(0);
        // Fields are returned only when every listed error code is 0 or 6, such as "0" or "0, 6";
        // "0,1" gives an empty object.
        return row.optString("ErrorCode").matches("(0|6)(\\s*,\\s*(0|6))*")
                ? new JSONObject().put("make", row.optString("Make")).put("model", row.optString("Model")).put("year", row.optString("ModelYear"))
                : new JSONObject();
    }

    static JSONArray models(String make, String year) throws Exception {
        // An invalid make or year returns an empty array without any request.
        if (!make.matches("[A-Za-z0-9 .&'-]{1,40}") || !year.matches("[0-9]{4}")) return new JSONArray();
        JSONArray rows = get("GetModelsForMakeYear/make/"+Uri.encode(make)+"/modelyear/"+year).getJSONArray("Results");
        JSONArray models = new JSONArray();
        for (int i = 0; i < rows.length(); ++i) { JSONObject row = rows.getJSONObject(i);
            if (make.equalsIgnoreCase(row.optString("Make_Name"))) models.put(row.optString("Model_Name")); }
        return models;
    }
}
