/*
 * Callback handing a newly created Endereco to its implementer.
 */
package br.com.calmenia.calmenia.listeners;

import br.com.calmenia.calmenia.beans.Endereco;

public interface FragCOMEndereco {
    void onEnderecoCreated(Endereco endereco);
}
