/*
 * Unchecked calculation error whose message carries the two given codes, the first argument before
 * a vertical bar.
 */
package br.com.meldaria.f1.exceptions;

import java.math.BigDecimal;

public class FalhaRecuperarSalariosBaseException extends
		CalculationMustDieException {

	public FalhaRecuperarSalariosBaseException(BigDecimal nufunc,
			BigDecimal numEmp) {
		super("Falha ao Recuperar SalÃ¡rios Base do FuncionÃ¡rio: " + nufunc
				+ " | " + numEmp);
	}

}
