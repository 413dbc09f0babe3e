package br.com.meldaria.f1.core;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IFormulaProvider dos testes: um mapa de id para texto; ids iniciados por "V_" são voláteis.
 */
public class MapFormulaProvider implements IFormulaProvider {

	final Map<String, String> texts = new HashMap<String, String>();

	public List<Formula> getFormulas() {
		return null;
	}

	public Map<String, Formula> getFormulasMap() {
		return null;
	}

	public Formula getOldFormula(String codigo, Timestamp data) {
		return null;
	}

	public Formula getFormula(final String id) {
		final String text = texts.get(id);
		if (text == null) return null;
		return new Formula() {
			public String getId() { return id; }
			public Timestamp getDtAlter() { return null; }
			public String getSourceText() { return text; }
			public boolean isVolatile() { return id.startsWith("V_"); }
		};
	}
}
