/*
 * Compile-time declaration of the hidden platform interface android.bluetooth.IBluetooth, holding
 * only the member NetworkThread calls. At run time the platform's own class is the one loaded.
 */
package android.bluetooth;

public interface IBluetooth {
	boolean removeBond(String address);
}
