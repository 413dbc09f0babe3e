/*
 * Unchecked calculation error whose message gives company and employee codes joined by a colon,
 * then the base number.
 */
package br.com.meldaria.f1.exceptions;

import java.math.BigDecimal;

public class LockedBaseException extends CalculationMustDieException {
	public LockedBaseException(BigDecimal codEmp, BigDecimal codFunc,
			int base) {
		super("Tentativa de alteraÃ§Ã£o de valor em base jÃ¡ utilizada por outro evento. FuncionÃ¡rio: "
				+ codEmp + ":" + codFunc + " | Base: " + base);
	}
}
