/* Stand-in for the host platform: a listener to an entry grid's packing. */
package kd.bos.form.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
