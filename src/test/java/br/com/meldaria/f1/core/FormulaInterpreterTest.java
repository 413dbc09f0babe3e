package br.com.meldaria.f1.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

public class FormulaInterpreterTest {

	private MapFormulaProvider formulas = new MapFormulaProvider();
	private FormulaInterpreter fi = new FormulaInterpreter("teste");

	@Before
	public void setUp() {
		fi.setFormulaProvider(formulas);
		fi.setVariable("sal", 2000);
		fi.setVariable("nome", "JOSE");
	}

	private void refused(String name, String message) {
		try {
			fi.evalFormula(name, false);
			fail("esperava erro em " + name);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void avaliaFormulaComSintaxeLegada() throws Exception {
		formulas.texts.put("A", "if(sal > 1000 and sal <> 5, sal * 0.1, 0)");
		formulas.texts.put("B", "&SAL + 1");
		formulas.texts.put("C", "IF(SAL = 2000 .E. NOT (SAL # 2000), IF(SAL > 3000 .OU. NOME = 'JOSE, DA SILVA', 1, 2), 3)");
		formulas.texts.put("D", "(SAL + 1");
		assertEquals(new BigDecimal("200.0"), fi.evalFormula("A", false));
		assertEquals(2001, fi.evalFormula("B", false));
		assertEquals(2, fi.evalFormula("C", false));
		refused("D", "parênteses desbalanceados");
	}
}
