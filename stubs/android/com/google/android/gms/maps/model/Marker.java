// Stand-in for Google Maps' marker (Play services are not served here): what its options said, on the map that made it.
package com.google.android.gms.maps.model;

public final class Marker {

    public interface Owner {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final String id;
    private final LatLng position;
    private final String title;
    private final Owner owner;

    public Marker(String id, MarkerOptions options, Owner owner) {
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
