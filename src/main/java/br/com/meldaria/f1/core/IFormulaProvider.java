package br.com.meldaria.f1.core;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Supplies formula text to F1, by id or by code and effective date.
 */
public interface IFormulaProvider {

	 /** Retorna a lista de fórmulas. */
	 List<Formula> getFormulas();
	 
	 /** Retorna as fórmulas em um mapa. */
	 Map<String, Formula> getFormulasMap();

	 /** A partir do codigo da formula e da data de vigencia, retorna a formula compativel. */
	 Formula getOldFormula(String codigo, Timestamp data);

	 /** Fórmula fornecida ao F1. */
	 public interface Formula {
		 /**
		  * Id of the formula, as used by getFormula and as key of getFormulasMap.
		  */
		 String getId();
		 Timestamp getDtAlter();
		 String getSourceText();
		 boolean isVolatile();
	 }

	Formula getFormula(String id);
}
