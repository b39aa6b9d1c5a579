/*
 * Supplies the base URL to which AppService appends endpoint names.
 */
package com.selvator.motorista;

public class APIManager {

    boolean islocal = false;

    String API_LOCAL = "http://192.168.0.70/otx/acesso/api/";
    String API = "https://transport.example/api/";

    public APIManager()
    {

    }

    public String getAPI()
    {
        // While islocal is false, returns API, as last set by setAPI.
        if(islocal == true)
        {
            return API_LOCAL;
        }
        else
        {
            return API;
        }
    }

    public void setAPI(String api)
    {
        API = api;
    }

}
