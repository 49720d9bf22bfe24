/*
 * Marker interface with no members; nothing in it constrains implementers.
 */
package sr.pago.sdk;

public interface SrPagoInternalInterface {
}
