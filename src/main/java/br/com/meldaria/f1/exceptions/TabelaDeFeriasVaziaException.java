/*
 * Unchecked calculation error whose message holds the labelled company and employee codes.
 */
package br.com.meldaria.f1.exceptions;

import java.math.BigDecimal;

public class TabelaDeFeriasVaziaException extends
		CalculationMustDieException {
	public TabelaDeFeriasVaziaException(BigDecimal codEmp,
			BigDecimal codFunc) {
		super("Empresa " + codEmp + " FuncionÃ¡rio " + codFunc);
	}

}
