/*
 * Caches the list of yoga centres and the chosen centre ID in shared preferences. loadCentres
 * fetches the list through the API service, builds Centre objects from the JSON reply and saves
 * them as one Gson JSON string. The getters parse that string back and search it by centreID, so
 * they give null until a load has saved something. The selected ID is stored apart from the list
 * as an int, so it can name a centre that is not cached, and then lookups return null.
 */
package com.norberel.soulspaceyoga.Helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norberel.soulspaceyoga.Model.Centre;
import com.norberel.soulspaceyoga.Service.ApiAdapter;
import com.norberel.soulspaceyoga.Service.SharedPreferencesLibrary;

import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CentreHelper
{
    /**
     * Set lazily by getInstance; the class has no instance fields and its other methods are
     * static, so they work without it.
     */
    private static CentreHelper INSTANCE = null;

    /**
     * Key of the JSON array of centres written by loadCentres and parsed by the getters.
     */
    private static String KEY_ALL_CENTRES = "SP_ALL_CENTRES_KEY";
    /**
     * Key of the selected centre's ID, kept as an int separate from the list.
     */
    private static String KEY_CENTRE_ID = "SP_CENTRE_ID_KEY";

    private CentreHelper()
    {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized CentreHelper getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new CentreHelper();
        }

        return INSTANCE;
    }

    public static int getSelectedID(Context context)
    {
        return SharedPreferencesLibrary.getIntPreferences(context, KEY_CENTRE_ID);
    }

    public static void setSelectedID(Context context, int centreID)
    {
        SharedPreferencesLibrary.savePreferences(context, KEY_CENTRE_ID, centreID);
    }

    /**
     * Parses the cached list and returns the centre whose centreID equals the stored selection;
     * null when context is null, nothing is cached, or no ID matches.
     */
    public static Centre getSelectedCentre(Context context)
    {
        if (context == null)
        {
            return null;
        }

        Centre centre = null;
        String result = SharedPreferencesLibrary.getStringPreferences(context, KEY_ALL_CENTRES);

        if (result != null)
        {
            Type listType = new TypeToken<ArrayList<Centre>>() {}.getType();
            ArrayList<Centre> array = new Gson().fromJson(result, listType);

            if (array == null)
            {
                return null;
            }

            int centreID = getSelectedID(context);
            // The loop does not stop at a match, so if two cached centres share an ID the later
            // one is returned.
            for (Centre c : array)
            {
                if (c.centreID == centreID)
                {
                    centre = c;
                }
            }
        }

        return centre;
    }

    /**
     * Same search as getSelectedCentre but for a given ID; Gson returns null when the stored
     * string is null, which the check below passes on as a null result.
     */
    public static Centre getCentreWithID(Context context, int centreID)
    {
        Centre centre = null;

        Type listType = new TypeToken<ArrayList<Centre>>() {}.getType();
        ArrayList<Centre> array = new Gson().fromJson(SharedPreferencesLibrary.getStringPreferences(context, KEY_ALL_CENTRES), listType);

        if (array == null)
        {
            return null;
        }

        for (Centre c : array)
        {
            if (c.centreID == centreID)
            {
                centre = c;
            }
        }

        return centre;
    }

    /**
     * The position of the selected centre in the given list, for a picker's checked row; 0 when the
     * list is null or does not hold it.
     */
    public static int getSelectedIndex(Context context, ArrayList<Centre> centres)
    {
        int centreID = getSelectedID(context);
        for (int i = 0; centres != null && i < centres.size(); i++)
        {
            if (centres.get(i).centreID == centreID)
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Parses a new list from the cache on every call, or returns null when nothing is stored, so
     * callers must handle null.
     */
    public static ArrayList<Centre> getAllCentres(Context context)
    {
        Type listType = new TypeToken<ArrayList<Centre>>() {}.getType();
        return new Gson().fromJson(SharedPreferencesLibrary.getStringPreferences(context, KEY_ALL_CENTRES), listType);
    }

    /**
     * Starts an asynchronous request and returns at once; the cache changes only later inside
     * onResponse, so a read straight after this call still sees the old list.
     */
    public static void loadCentres(final Context context)
    {
        Call<JsonObject> call = ApiAdapter.getInstance().getService().getAllCentres();

        call.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                ArrayList<Centre> array = new ArrayList<>();

                // Only success == 1 is parsed; any other value, or an error status with no body,
                // leaves the cached list untouched.
                if (response.body() != null && response.body().get("success").getAsInt() == 1)
                {
                    JsonArray centreArray = response.body().get("Centres").getAsJsonArray();

                    for (JsonElement element : centreArray)
                    {
                        JsonObject object = element.getAsJsonObject();

                        // Each entry is parsed inside its own try, so one malformed entry is
                        // logged and skipped while the others are kept.
                        try
                        {
                            Centre centre = new Centre();
                            // Missing keys fall back to defaults: {"CentreID":3,"Name":"Hatha"}
                            // gives ID 3, name Hatha and empty strings for the other four fields;
                            // with no CentreID the ID becomes 1.
                            centre.centreID = (object.has("CentreID")) ? object.get("CentreID").getAsInt() : 1;
                            centre.name = (object.has("Name")) ? object.get("Name").getAsString() : "";
                            centre.description = (object.has("Description")) ? object.get("Description").getAsString() : "";
                            centre.address = (object.has("Address")) ? object.get("Address").getAsString() : "";
                            centre.phone = (object.has("Phone")) ? object.get("Phone").getAsString() : "";
                            centre.photoURLString = (object.has("PhotoUrl")) ? object.get("PhotoUrl").getAsString() : "";

                            array.add(centre);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // An empty result does not overwrite the cache, so the last saved list stays
                    // in place.
                    if (!array.isEmpty())
                    {
                        // Gson writes the Centre fields under their Java names and the getters
                        // parse them back by the same names, so renaming a Centre field makes
                        // older cached JSON lose that value.
                        String result = new Gson().toJson(array);
                        SharedPreferencesLibrary.savePreferences(context, KEY_ALL_CENTRES, result);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                // A network failure is only logged; the cache is left unchanged.
                t.printStackTrace();
            }
        });
    }
}
