/*
 * Shows a map centred on a stored entry's coordinates with a marker, and feeds the device position
 * into the map's my-location layer. newInstance puts the entry id into the arguments, and onCreate
 * reads it back from the arguments or from saved state before building a location-services client.
 * onStart connects that client and onStop disconnects it. Once connected, onConnected asks for
 * fine location permission if needed and then calls requestLocationUpdates, which sets this
 * fragment as the map's LocationSource and subscribes to fused updates. The map reference exists
 * only after onMapReady, and lifecycle calls are forwarded to the MapView.
 */
package ch.talvatro.app.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.talvatro.app.R;
import ch.talvatro.app.databinding.FragmentMapsBinding;
import ch.talvatro.app.models.Entry;
import ch.talvatro.app.utilities.Constants;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        LocationSource {


    /**
     * Intervals are in milliseconds: 10 * 1000 = 10000 ms is the preferred update rate, and 2000
     * ms is the fastest rate this fragment accepts updates at.
     */
    private long UPDATE_INTERVAL = 10 * 1000;  /* 10 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to this
     * fragment's fine location request.
     */
    private final static int REQUEST_FINE_LOCATION_PERMISSION = 1;
    /**
     * Key for the id in the arguments bundle, while ENTRY_ID_KEY is the separate key used for the
     * saved instance state.
     */
    private static String ENTRY_ID_BUNDLE_KEY = "ENTRY_ID_BUNDLE_KEY";
    private static String ENTRY_ID_KEY = "ENTRY_ID_KEY";


    private FragmentMapsBinding mBinding;
    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    /**
     * Set by the map through activate and cleared by deactivate, so it is null whenever the
     * my-location layer is inactive; every forward checks it first.
     */
    private OnLocationChangedListener onLocationChangedListener;

    /**
     * Most recent position, taken from getLastLocation or from onLocationChanged.
     */
    private Location location;

    /**
     * Holds Constants.INVALID_ID when the fragment was created without arguments; the map and
     * title lookups are then skipped.
     */
    private Integer entryId;

    public MapsFragment() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment MapsFragment.
     */
    public static MapsFragment newInstance(@NonNull Integer entryId) {
        // @NonNull is only a lint hint, so a null id is rejected here before unboxing in putInt
        // would throw.
        if (entryId == null) {
            throw new IllegalArgumentException();
        }
        Bundle args = new Bundle();
        args.putInt(ENTRY_ID_BUNDLE_KEY, entryId);
        MapsFragment fragment = new MapsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the id comes from the arguments; on recreation it comes from the value
        // onSaveInstanceState stored under ENTRY_ID_KEY.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            if (arguments == null) {
                entryId = Constants.INVALID_ID;
            } else {
                entryId = arguments.getInt(ENTRY_ID_BUNDLE_KEY);
            }
        } else {
            entryId = savedInstanceState.getInt(ENTRY_ID_KEY);
        }

        // The client is only built here; onStart connects it, and the result reaches onConnected
        // or onConnectionFailed on this fragment.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    // Override Lifecycle Methods for Mapview
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_maps, container, false);
        if(mBinding.fragmentMapsMapview != null) {
            // MapView has to receive onCreate with the saved bundle before use, so it can restore
            // its own state; the other lifecycle overrides forward the matching calls.
            mBinding.fragmentMapsMapview.onCreate(savedInstanceState);
        }
        // The map arrives asynchronously in onMapReady.
        mBinding.fragmentMapsMapview.getMapAsync(this);

        if (entryId != null && entryId != Constants.INVALID_ID) {
            Entry entry = getDatabaseHelper().getEntryDao().queryForId(entryId);
            if(!TextUtils.isEmpty(entry.getTitle())){
                getActivity().setTitle(entry.getTitle());
            }
        }

        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mBinding.fragmentMapsMapview != null) {
            mBinding.fragmentMapsMapview.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(googleApiClient != null){
            // connect returns at once; onConnected runs later, which starts the permission check
            // and the location updates.
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        if(googleApiClient != null){
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        if(mBinding.fragmentMapsMapview != null) {
            mBinding.fragmentMapsMapview.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(mBinding.fragmentMapsMapview != null) {
            mBinding.fragmentMapsMapview.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the id on recreation without reading the arguments.
        outState.putInt(ENTRY_ID_KEY, entryId);
        if(mBinding.fragmentMapsMapview != null) {
            mBinding.fragmentMapsMapview.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mBinding.fragmentMapsMapview != null) {
            mBinding.fragmentMapsMapview.onLowMemory();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_FINE_LOCATION_PERMISSION:
                // grantResults can be empty when the request is interrupted, and in that case the
                // denial toast is shown.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    requestLocationUpdates();
                } else {
                    Toast.makeText(getActivity(), R.string.permission_location_denied_message, Toast.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Called only once fine location is granted, either from onConnected or from the permission
     * result. Setting this fragment as location source makes the map call activate with its
     * listener. The last known fix is then pushed at once so the position shows before the first
     * update. If the map is not ready yet, googleMap is null and the layer is not hooked.
     */
    private void requestLocationUpdates(){
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);

        if(googleMap != null){
            googleMap.setLocationSource(this);
            googleMap.setMyLocationEnabled(true);
        }

        // Returns null when no fix is known yet; the immediate push is then skipped.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if(location != null && onLocationChangedListener != null){
            onLocationChangedListener.onLocationChanged(location);
        }
        // Each new fix arrives in onLocationChanged, which passes it on to the map.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that requestLocationUpdates can attach the my-location layer if the permission
        // flow finishes later.
        this.googleMap = googleMap;

        if (entryId != null && entryId != Constants.INVALID_ID) {
            Entry entry = getDatabaseHelper().getEntryDao().queryForId(entryId);
            // Coordinates are stored as strings and parsed with parseDouble, so "47.5" becomes
            // 47.5. The camera zooms to level 17, where a higher number on the Google Maps scale
            // means closer.
            if(!TextUtils.isEmpty(entry.getLatitude()) && !TextUtils.isEmpty(entry.getLongitude())) {
                LatLng latLng = new LatLng(Double.parseDouble(entry.getLatitude()), Double.parseDouble(entry.getLongitude()));
                googleMap.addMarker(new MarkerOptions().position(latLng).title(getString(R.string.muenster_map_marker_title)));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // When rationale is due, a dialog explains first and only OK requests the permission;
        // Cancel leaves location updates off. The answer comes back in onRequestPermissionsResult
        // with request code 1.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.permission_location_request_message)
                        .setPositiveButton(R.string.button_ok_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSION);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel_title, null)
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSION);
            }
        } else {
            requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Forwards the fix to the map's listener, which moves the my-location marker.
        this.location = location;
        if(onLocationChangedListener != null){
            onLocationChangedListener.onLocationChanged(location);
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The map calls this after setLocationSource and setMyLocationEnabled in
        // requestLocationUpdates.
        this.onLocationChangedListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        this.onLocationChangedListener = null;
    }
}
