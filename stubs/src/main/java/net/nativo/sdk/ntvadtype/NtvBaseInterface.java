/*
 * A stand-in for the Nativo SDK's base ad-view interface (the SDK is not available here): a type
 * only, handed to NtvSectionAdapter.hasbuiltView.
 */
package net.nativo.sdk.ntvadtype;

public interface NtvBaseInterface {
}
