package br.com.meldaria.f1.core;

import java.util.List;
import java.util.Map;

/**
 *  Define uma estrutura comum para implementação de objetos que ofereçam valores de tipos
 * complexos de dados para o F1.
 */
public interface IComplexTypeProvider {
	
	 /** Retorna os campos do tipo complexo. */
	List<IField> getFields();  
	
	/** Retorna valores no formato similar a uma tabela.
	 * @param params Parâmetros usados na obtenção dos valores.
	 */
	Object[] getValues(Map<String, Object> params);
	
	/** 
	 * Libera os recursos usados durante a obtenção de valores de uma consulta.
	 */
	void closeResultSet();
	
	/**
	 * One column of the complex type: a name and an int type code.
	 */
	public interface IField {
		 String getName();
		 int getType();
	}
}
