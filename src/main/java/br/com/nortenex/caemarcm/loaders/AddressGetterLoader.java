/*
 * Turns one latitude/longitude pair into a postal address with the platform Geocoder, using the
 * device's default locale. loadInBackground returns the first match. It returns null both when
 * nothing is found and when the lookup fails; only a failure leaves errorMessage non-empty.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddressGetterLoader extends AsyncTaskLoader<Address> {

    private String errorMessage;
    private LatLng locale;

    public AddressGetterLoader(Context context, LatLng locale) {
        super(context);
        this.locale = locale;
    }

    @Override
    public Address loadInBackground() {
        errorMessage = "";

        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        List<Address> addresses = null;

        try {
            // Asks for at most one result.
            addresses = geocoder.getFromLocation(locale.latitude, locale.longitude, 1);
            if (addresses != null && addresses.size() > 0) return addresses.get(0);
            else return null;
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
