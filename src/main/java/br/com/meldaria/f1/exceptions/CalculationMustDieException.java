/*
 * Abstract unchecked base whose subclasses pass a built message straight to RuntimeException.
 */
package br.com.meldaria.f1.exceptions;

public abstract class CalculationMustDieException extends RuntimeException {

	public CalculationMustDieException(String message) {
		super(message);
	}

}
