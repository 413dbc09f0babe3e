/*
 * Unchecked calculation error whose message is just the labelled company and employee codes.
 */
package br.com.meldaria.f1.exceptions;

import java.math.BigDecimal;

public class PeriodoAquisitivoAbertoException extends	CalculationMustDieException {
	public  PeriodoAquisitivoAbertoException(BigDecimal codEmp,
			BigDecimal codFunc) {
		super("Empresa " + codEmp + " FuncionÃ¡rio " + codFunc);
	}

}
