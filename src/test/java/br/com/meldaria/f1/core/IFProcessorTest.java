package br.com.meldaria.f1.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IFProcessorTest {

	@Test
	public void converteIfEmTernario() {
		assertEquals("50 + ( A > 1 ? ( B ? 1 : 2) * 2 : 3)", new IFProcessor(false).run("50 + IF(A > 1, IF(B, 1, 2) * 2, 3)"));
		assertEquals("( A = \"(\" ? 1 : 2)", new IFProcessor(false).run("IF(A = \"(\", 1, 2)"));
	}

	@Test
	public void converteIfEmBlocosExpandidos() {
		assertEquals("__blk_0 [attrib] new br.com.meldaria.f1.core.IFBlock(){\n Object evl(){\nif( B ){\n return 1; \n}else{\n return 2; \n}\n\n}\n};\n"
				+ "\n return 50 + (A ? __blk_0.evl() : 3);", new IFProcessor().run("50 + (A ? IF(B, 1, 2) : 3)"));
		assertEquals("if( A ){\n return 1; \n}else{\n return 2; \n}\n", new IFProcessor().run("IF(A, 1, 2)"));
		// Cada bloco chama o anterior, que deve vir declarado antes dele.
		String f = "0";
		for (int i = 0; i < 12; i++) f = "1 + IF(A, 1, " + f + ")";
		String r = new IFProcessor().run(f);
		assertTrue(r, r.indexOf("__blk_9 [attrib]") < r.indexOf("__blk_10 [attrib]"));
	}

	@Test
	public void resolvedorDeIgualdadeEMain() throws Exception {
		IFProcessor p = new IFProcessor(false);
		p.setUseEqualsResolver(true);
		assertEquals("( (A ).equals( 1 )&&!( B ).equals( 'X') ? 1 : 2)", p.run("IF(A = 1 && B <> 'X', 1, 2)"));
		assertEquals("50+( (((3).equals(1 OR 3).equals(5))|(3).equals(4)||(!(tres).equals(3) and 2).equals(1)) ? 0 : 10)\n",
				MethodCallerTest.mainOutput(IFProcessor.class));
	}

	@Test
	public void ifSemTresArgumentosERecusado() {
		try {
			new IFProcessor(false).run("IF(A, 1)");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Quantidade de argumentos incorretos para IF.", e.getMessage());
		}
	}
}
