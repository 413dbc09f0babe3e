package br.com.meldaria.f1.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.Test;

public class MethodCallerTest {

	public static class Sobrecarga {
		public String f(Object o) { return "Object"; }
		public String f(String s) { return "String"; }
		public String g(boolean b) { return "boolean"; }
		public String g(int i) { return "int"; }
		public Integer h(Integer i) { return i; }
	}

	interface Action {
		void run() throws Exception;
	}

	/** Roda a ação e devolve o que ela imprimiu. */
	static String output(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").replace(System.lineSeparator(), "\n");
	}

	static String mainOutput(Class<?> clazz) throws Exception {
		return output(() -> clazz.getMethod("main", String[].class).invoke(null, (Object) new String[0]));
	}

	@Test
	public void mainResolveAsVersoesDoExemplo() throws Exception {
		assertEquals("xpto(int) = 0\nxpto(int) = 1\n", mainOutput(MethodCaller.class));
	}

	@Test
	public void versaoDeTiposExatosVenceAsCompativeis() throws Exception {
		FormulaInterpreter fi = new FormulaInterpreter("teste");
		fi.eval("0");
		MethodCaller mc = new MethodCaller(new Sobrecarga(), fi);
		mc.addMethod(Sobrecarga.class.getMethod("f", Object.class));
		mc.addMethod(Sobrecarga.class.getMethod("f", String.class));
		assertEquals("String", mc.call("x"));
		assertEquals("Object", mc.call(1));
	}

	@Test
	public void argumentosSeAjustamAoTipoDoParametro() throws Exception {
		FormulaInterpreter fi = new FormulaInterpreter("teste");
		fi.eval("0");
		MethodCaller mc = new MethodCaller(new Sobrecarga(), fi);
		mc.addMethod(Sobrecarga.class.getMethod("g", boolean.class));
		mc.addMethod(Sobrecarga.class.getMethod("g", int.class));
		assertEquals("boolean", mc.call(true));
		assertEquals("int", mc.call(BigDecimal.ONE));
		mc = new MethodCaller(new Sobrecarga(), fi);
		mc.addMethod(Sobrecarga.class.getMethod("h", Integer.class));
		assertEquals(0, mc.call(new Object[] { null }));
	}
}
