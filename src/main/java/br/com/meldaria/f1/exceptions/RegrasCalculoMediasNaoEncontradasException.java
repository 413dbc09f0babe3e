/*
 * Unchecked calculation error carrying only the labelled company and employee codes in its message
 * text.
 */
package br.com.meldaria.f1.exceptions;

import java.math.BigDecimal;

public class RegrasCalculoMediasNaoEncontradasException extends	CalculationMustDieException {
	public RegrasCalculoMediasNaoEncontradasException(BigDecimal codEmp,
			BigDecimal codFunc) {
		super("Empresa " + codEmp + " FuncionÃ¡rio " + codFunc);
	}

}
