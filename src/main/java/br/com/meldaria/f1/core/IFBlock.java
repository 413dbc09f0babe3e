package br.com.meldaria.f1.core;

/**
 * Anonymous classes built by IFProcessor implement this, one per nested IF, and are called as
 * __blk_N.evl().
 */
public interface IFBlock {

	 /**
	  * Devem ser implementados pelos blocos de fórmula produzidos pelo IFProcessor de forma a avaliar o valor 
	  * de fórmula executado pelo método 'evl()'  
	  */
	 Object evl();
}
