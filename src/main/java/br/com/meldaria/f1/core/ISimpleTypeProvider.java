package br.com.meldaria.f1.core;

/**
 * Define uma estrutura para implementação a fornecedores de dados simples ao F1.
 */
public interface ISimpleTypeProvider {

	/**
	 * Retorna o valor de uma variável nativa.
	 */
	Object getValue(String name);

	/**
	 * Indica se a variável nativa é volátil.
	 */
	boolean isVolatile(String name);

}
