/*
 * Exposes a single integer state flag through getStateFlag.
 */
package br.com.meldaria.f1.core;

public interface StateControl {
	int getStateFlag();
}
