package br.com.meldaria.f1.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.f1.exceptions.LockedBaseException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class FormulaInterpreterTest {

	/** Tipo complexo com o campo SALARIO = 3000 mais o parâmetro de contexto MES; conta as cargas. */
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
			return new Object[] { 3000 + (params.containsKey("MES") ? (Integer) params.get("MES") : 0) };
		}

		public void closeResultSet() {
		}

		public int getStateFlag() {
			return state;
		}
	}

	/** Variáveis nativas, todas iguais a 8; nomes iniciados por V são voláteis. Guarda as consultas. */
	static class Nativas implements ISimpleTypeProvider {
		List<String> asked = new ArrayList<String>();

		public Object getValue(String name) {
			asked.add(name);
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

		public static int tipo(int valor) {
			return valor;
		}

		public static int tipo(String valor) {
			return 100;
		}

		public static int tipo(int a, int b) {
			return a * b;
		}

		public static Number formula(String id) throws Exception {
			return FormulaInterpreter.getCurrentInterpreter().evalFormula(id, false);
		}

		public static int bloqueia() {
			throw new LockedBaseException(BigDecimal.ONE, BigDecimal.ONE, 1);
		}
	}

	public static class Contador {
		int contexto, global;

		@MethodCaller.MethodCacheable(cacheLevel = MethodCaller.MethodInfo.CacheLevel.CONTEXT)
		public int porContexto() {
			return ++contexto;
		}

		@MethodCaller.MethodCacheable
		public int global() {
			return ++global;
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
			String messages = "";
			for (Throwable t = e; t != null; t = t.getCause()) messages += t.getMessage() + "\n";
			assertTrue(messages, messages.contains(message));
		}
	}

	@Test
	public void avaliaFormulaComSintaxeLegada() throws Exception {
		formulas.texts.put("A", "if(sal > 1000 and sal <> 5, sal * 0.1, 0)");
		formulas.texts.put("B", "&SAL + 1");
		formulas.texts.put("C", "IF(SAL = 2000 .E. NOT (SAL # 2000), IF(SAL > 3000 .OU. NOME = 'JOSE, DA SILVA', 1, 2), 3)");
		formulas.texts.put("D", "(SAL + 1");
		formulas.texts.put("E", "IF(SAL=2000.AND.NOME='JOSE', 1, 2) + IF(NOME = '(', 1, 2)");
		assertEquals(new BigDecimal("200.0"), fi.evalFormula("A", false));
		assertEquals(2001, fi.evalFormula("B", false));
		assertEquals(2, fi.evalFormula("C", false));
		refused("D", "parênteses desbalanceados");
		assertEquals(3, fi.evalFormula("E", false));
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
		fi.addDataProvider("vazio", new Func() {
			public Object[] getValues(Map<String, Object> params) { return new Object[] { null }; }
		});
		assertNull(fi.eval("SALARIO"));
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
		fi.eval("SAL");
		fi.getCurLog().setValue(BigDecimal.ONE);
		assertNull(PayrollLogEntry.fromJson(fi.getCurLog().toJson()).getCodForm());

		fi.createNewLogEntry("I_LOG");
		assertTrue(fi.getCurLog().getVariables().isEmpty());
		assertNull(fi.getCurLog().getValue());
	}

	@Test
	public void variaveisNaoDependemDaCaixa() throws Exception {
		fi.setVariable("Bonus", 10);
		formulas.texts.put("A", "bonus + &BONUS");
		assertEquals(20, fi.evalFormula("A", false));
		assertEquals(10, fi.getVariable("bonus"));
		assertTrue(loggedNames().contains("&bonus"));
	}

	@Test
	public void provedoresDeDadosRecarregamConformeContextoEEstado() throws Exception {
		Func volatil = new Func();
		Func fixo = new Func();
		fi.addDataProvider("func", volatil);
		fi.addDataProvider("fixo", fixo, false);
		formulas.texts.put("A", "FUNC.SALARIO + FIXO.SALARIO");
		assertEquals(6000, fi.evalFormula("A", false));
		fi.changeContextParameters(new String[] { "MES" }, new Object[] { 2 });
		assertEquals(6002, fi.evalFormula("A", false));
		fixo.state++;
		assertEquals(6004, fi.evalFormulaIgnoringCache("A", false));
		assertEquals(2, volatil.loads);
		assertEquals(2, fixo.loads);
	}

	@Test
	public void variaveisNativasVolateisSaoConsultadasAposMudarOContexto() throws Exception {
		Nativas nativas = new Nativas();
		fi.setSimpleTypeProvider(nativas);
		formulas.texts.put("A", "HORAS + VHORAS");
		assertEquals(16, fi.evalFormula("A", false));
		fi.evalFormulaIgnoringCache("A", false);
		fi.changeContextParameters(new HashMap<String, Object>());
		fi.evalFormula("A", false);
		assertEquals(Arrays.asList("HORAS", "VHORAS", "VHORAS"), nativas.asked);
	}

	@Test
	public void metodosJavaSaoFuncoesDasFormulas() throws Exception {
		fi.addStaticMethods(Metodos.class);
		fi.addInstanceMethods(new Contador());
		formulas.texts.put("A", "TIPO(2.9) + TIPO('A') + TIPO(3, 4)");
		formulas.texts.put("B", "PORCONTEXTO() * 10 + GLOBAL()");
		assertEquals(114, fi.evalFormula("A", false));
		assertEquals(11, fi.evalFormula("B", false));
		assertEquals(11, fi.evalFormulaIgnoringCache("B", false));
		fi.changeContextParameters(new HashMap<String, Object>());
		assertEquals(21, fi.evalFormula("B", false));
	}

	@Test
	public void contextoNovoDescartaOsValoresDasFormulas() throws Exception {
		fi.addFormulaCache("A", BigDecimal.TEN);
		fi.changeContextParameters(Collections.<String, Object>singletonMap("MES", 3));
		assertEquals(3, fi.getContextParameter("MES"));
		assertNull(fi.getFormulaValue("A"));
		try {
			fi.changeContextParameters(new String[] { "MES", "ANO" }, new Object[] { 4 });
			fail();
		} catch (IllegalStateException e) {
			assertEquals(3, fi.getContextParameter("MES"));
		}
	}

	@Test
	public void valoresDasFormulasFicamEmCache() throws Exception {
		formulas.texts.put("A", "SAL");
		formulas.texts.put("V_A", "5");
		formulas.texts.put("F_A", "SAL + 1");
		assertEquals(2000, fi.evalFormula("A", false));
		fi.setVariable("sal", 3000);
		assertEquals(2000, fi.evalFormula("A", false));
		assertEquals(3000, fi.evalFormulaIgnoringCache("A", false));
		fi.addFormulaCache("V_A", BigDecimal.TEN);
		assertEquals(5, fi.evalFormula("V_A", true));
		assertEquals(15.0, fi.getFormulaValue("V_A"));
		assertEquals(BigDecimal.ZERO, fi.evalFormulaVEvento("F_A", false));
		assertEquals(3001, fi.evalFormulaVEvento("F_A", true));
		assertNull(fi.getFormulaValue("F_A"));
		assertEquals(3000, fi.evalFormulaVEvento("A", false));
	}

	@Test
	public void formulasUsamOutrasFormulas() throws Exception {
		fi.addStaticMethods(Metodos.class);
		formulas.texts.put("A", "SAL");
		formulas.texts.put("DOBRO", "FORMULA('A') * 2");
		formulas.texts.put("AUTO", "FORMULA('AUTO') + 1");
		formulas.texts.put("C1", "FORMULA('C2')");
		formulas.texts.put("C2", "FORMULA('C1')");
		assertEquals(4000, fi.evalFormula("DOBRO", false));
		assertEquals(1, fi.evalFormula("AUTO", false));
		refused("C1", "Dependência circular para fórmula:C1");
		assertEquals(0, fi.evalFormula("NENHUMA", false));
		fi.setZeroWhenFormulaDoNotExists(false);
		refused("NENHUMA", "Formula não existe: 'NENHUMA'");
	}

	@Test
	public void errosDasFormulas() throws Exception {
		fi.addStaticMethods(Metodos.class);
		formulas.texts.put("TRAVA", "BLOQUEIA() + 1");
		formulas.texts.put("TEXTO", "'ABC'");
		formulas.texts.put("QUEBRA", "SAL / 0");
		try {
			fi.evalFormula("TRAVA", false);
			fail();
		} catch (LockedBaseException e) {
		}
		refused("TEXTO", "Número inválido: ABC");
		refused("QUEBRA", "Não foi possível converter o resultado da formula QUEBRA\nSAL / 0");
	}

	@Test
	public void preProcessadorETrace() throws Exception {
		fi.addStaticMethods(Metodos.class);
		fi.setPreProcesser(sb -> new StringBuffer(sb.toString().replace("DOBRO", "2 *")));
		fi.setTraceEnabled(true);
		formulas.texts.put("PRE", "DOBRO TAXA(SAL)");
		String out = MethodCallerTest.output(() -> assertEquals(2000.0, fi.evalFormula("PRE", false)));
		assertTrue(out, out.contains("[F1 trace] compiling formula PRE"));
		assertTrue(out, out.contains("[F1 trace] >> start of formula eval: PRE"));
		assertTrue(out, out.contains("[F1 trace] Method call -> public static double"));
	}
}
