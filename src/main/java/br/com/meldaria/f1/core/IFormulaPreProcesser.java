package br.com.meldaria.f1.core;

/**
 *  Implementação para um objeto de pré-processamento de fórmula. Recebe o texto da fórmula 
 * e devolve o texto pré-processado.
 */
public interface IFormulaPreProcesser {
		/**
		 * May return the same buffer changed in place or a new one.
		 */
		StringBuffer preProcess(StringBuffer sb) throws Exception;
}
