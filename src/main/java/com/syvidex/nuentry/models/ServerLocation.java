/*
 * Describes the server endpoints the app can connect to: each has a type, a display name from
 * string resources, a drawable id and a full URL made of a host base plus a shared API path.
 * locations() builds the catalog once and caches it in a static map, and locationsList, location
 * and locationLocalWithUrl all read from that map. Local servers are made by copying the LS
 * template and replacing its URL. identifier() gives local servers a fixed key and hashes the URL
 * for every other type.
 */
package com.syvidex.nuentry.models;

import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class ServerLocation {
    private final String name;
    private final int imageResourceId;
    /**
     * Not final because setUrl and locationLocalWithUrl replace it on local servers.
     */
    private String url;
    private final ServerLocationType type;

    final static private String LocalServerIdentifier = "local";
    /**
     * Static caches filled by the first call of their methods and reused after that.
     */
    private static Map<ServerLocationType, ServerLocation> locationsMap;
    private static List<ServerLocationType> locationTypesListArray;
    private static List<ServerLocation> locationsListArray;
    private static String ApiUrl = "api/5.5/";

    public static List<ServerLocationType> locationTypesList(){
        if(null==locationTypesListArray) {
            locationTypesListArray = new ArrayList<>();
            locationTypesListArray.add(ServerLocationType.GB);
            locationTypesListArray.add(ServerLocationType.ZA);
            locationTypesListArray.add(ServerLocationType.LS);
        }
        return locationTypesListArray;
    }

    /**
     * Built once on first call. The LS entry is the template that locationLocalWithUrl copies.
     */
    static public Map<ServerLocationType, ServerLocation> locations(){
        // Display names are looked up through App.getContext() only here, so the context must
        // exist before the first call.
        if(null==locationsMap){
            locationsMap = new HashMap<>();
            locationsMap.put(ServerLocationType.GB, new ServerLocation(
                    ServerLocationType.GB,
                    App.getContext().getString(R.string.syvidex_com),
                    R.drawable.server_main,
                    "https://api.primary-host.example/",
                    ApiUrl
            ));
            locationsMap.put(ServerLocationType.ZA, new ServerLocation(
                    ServerLocationType.ZA,
                    App.getContext().getString(R.string.syvidex_co_za),
                    R.drawable.server_africa,
                    "https://api.secondary-host.example/",
                    ApiUrl // the base url includes the host, the api path is appended to it
            ));
            locationsMap.put(ServerLocationType.LS, new ServerLocation(
                    ServerLocationType.LS,
                    App.getContext().getString(R.string.local_server),
                    R.drawable.server_local,
                    "http://localhost/",
                    ApiUrl
            ));
        }
        return locationsMap;
    }

    /**
     * Holds only GB and ZA, so the local server is left out, unlike in locationTypesList.
     */
    public static List<ServerLocation> locationsList(){
        if(null==locationsListArray) {
            locationsListArray = new ArrayList<>();
            locationsListArray.add(locations().get(ServerLocationType.GB));
            locationsListArray.add(locations().get(ServerLocationType.ZA));
        }
        return locationsListArray;
    }

    /**
     * Returns the cached instance itself, not a copy.
     */
    public static ServerLocation location(ServerLocationType locationType){
        return locations().get(locationType);
    }

    public static ServerLocation locationLocalWithUrl(String url){
        // create a new object in case we have more than one local addresses
        ServerLocation location = new ServerLocation(locations().get(ServerLocationType.LS));
        location.url = url;
        return location;
    }

    public ServerLocation(ServerLocation local) {
        this.type = local.type;
        this.name = local.name;
        this.imageResourceId = local.imageResourceId;
        this.url = local.url;
    }

    public ServerLocation(ServerLocationType type, String name, int imageResourceId, String baseUrl, String urlSection) {
        this.type = type;
        this.name = name;
        this.imageResourceId = imageResourceId;
        // Plain concatenation with no separator added, so the base must end with a slash and the
        // section must not start with one.
        this.url = baseUrl+ urlSection;
    }

    public void setUrl(String url){
        // note that while this could be used in any url type we allow only to set the url for
        // local server
        if(this.type == ServerLocationType.LS) {
            this.url = url;
        }else{
            // Other types keep their URL, and the request is only logged.
            Log.e("Login", "Do not change url of server that is not local");
        }
    }

    public String identifier(){
        // Every local server gets the key "local" whatever its URL, while other types get the
        // SHA-1 of the URL as 40 lowercase hex characters.
        return this.type == ServerLocationType.LS ? LocalServerIdentifier : new String(Hex.encodeHex(DigestUtils.sha1(url)));
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

}
