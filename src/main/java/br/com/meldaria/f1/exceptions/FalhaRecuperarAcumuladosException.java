/*
 * Unchecked calculation error whose message joins the company, employee and year, then the nested
 * exception's text on a new line.
 */
package br.com.meldaria.f1.exceptions;

import java.math.BigDecimal;

public class FalhaRecuperarAcumuladosException extends
		CalculationMustDieException {
	public FalhaRecuperarAcumuladosException(BigDecimal codEmp,
			BigDecimal codFunc, int ano, Exception nested) {
		super("Empresa " + codEmp + " FuncionÃ¡rio " + codFunc + "Ano "
				+ ano + "\n" + nested);
	}

}
