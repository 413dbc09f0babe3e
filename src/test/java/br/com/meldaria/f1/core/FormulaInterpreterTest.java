package br.com.meldaria.f1.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class FormulaInterpreterTest {

	/** Tipo complexo FUNC com o campo SALARIO; conta as cargas. */
	static class Func implements IComplexTypeProvider, StateControl {
		int loads, state;

		public List<IField> getFields() {
			return Arrays.<IField>asList(new IField() {
				public String getName() { return "salario"; }
				public int getType() { return 0; }
			});
		}

		public Object[] getValues(Map<String, Object> params) {
			loads++;
			return new Object[] { 3000 };
		}

		public void closeResultSet() {
		}

		public int getStateFlag() {
			return state;
		}
	}

	/** Variáveis nativas: HORAS = 8; nomes iniciados por V são voláteis. Conta as consultas. */
	static class Nativas implements ISimpleTypeProvider {
		int asks;

		public Object getValue(String name) {
			asks++;
			return 8;
		}

		public boolean isVolatile(String name) {
			return name.startsWith("V");
		}
	}

	public static class Metodos {
		public static double taxa(int valor) {
			return valor * 0.5;
		}
	}

	private MapFormulaProvider formulas = new MapFormulaProvider();
	private FormulaInterpreter fi = new FormulaInterpreter("teste");

	@Before
	public void setUp() {
		fi.setFormulaProvider(formulas);
		fi.setVariable("sal", 2000);
		fi.setVariable("nome", "JOSE");
	}

	private List<String> loggedNames() {
		List<String> names = new ArrayList<String>();
		for (PayrollLogEntry.LogVarInfo v : fi.getCurLog().getVariables()) names.add(v.getName());
		return names;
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

	@Test
	public void nomesSimplesChegamAosCamposEAsVariaveisNativas() throws Exception {
		fi.addDataProvider("func", new Func());
		fi.setSimpleTypeProvider(new Nativas());
		fi.addStaticMethods(Metodos.class);
		fi.setVariable("a_b", 7);
		formulas.texts.put("A", "SALARIO + 1");
		formulas.texts.put("B", "HORAS * 10");
		formulas.texts.put("C", "IF(NOME = 'JOSE', 1, 2)");
		formulas.texts.put("D", "IF(NOME = 'JOSE DA SILVA', 1, 2)");
		formulas.texts.put("E", "TAXA(SAL) + FUNC.SALARIO + A_B");
		assertEquals(3001, fi.evalFormula("A", false));
		assertTrue(loggedNames().contains("SALARIO"));
		assertEquals(80, fi.evalFormula("B", false));
		assertTrue(loggedNames().contains("HORAS"));
		assertEquals(1, fi.evalFormula("C", false));
		assertEquals(2, fi.evalFormula("D", false));
		assertEquals(4007.0, fi.evalFormula("E", false));
		assertEquals("taxa", fi.getCurLog().getFunctions().get(0).getName());
	}

	@Test
	public void avaliaExpressaoLivre() throws Exception {
		assertEquals(4000, fi.eval("SAL * 2"));
		assertEquals(Arrays.asList("SAL"), loggedNames());
		assertEquals("ALTO", fi.eval("IF(SAL > 1000, 'ALTO', 'BAIXO')"));
		assertEquals("JOSE", fi.eval("NOME"));
		try {
			fi.eval("(SAL");
			fail();
		} catch (Exception e) {
			assertEquals("Fórmula com parênteses desbalanceados.", e.getMessage());
		}
	}

	@Test
	public void logDeCalculoVoltaIgualDoJson() throws Exception {
		fi.addStaticMethods(Metodos.class);
		formulas.texts.put("I_LOG", "TAXA(SAL) + 1");
		fi.evalFormula("I_LOG", false);
		PayrollLogEntry log = fi.getCurLog();
		assertEquals("LOG", log.getCodEvt());
		log.setValue(new BigDecimal("1001.0"));
		log.setDescEvt("SALARIO BASE");
		log.setTipEvt(2);
		log.setIsIndice(true);
		PayrollLogEntry back = PayrollLogEntry.fromJson(log.toJson());
		assertEquals(log.toJson(), back.toJson());
		assertEquals("I_LOG", back.getCodForm());
		assertTrue(back.isIndice());

		fi.createNewLogEntry("I_LOG");
		assertTrue(fi.getCurLog().getVariables().isEmpty());
		assertNull(fi.getCurLog().getValue());
	}
}
