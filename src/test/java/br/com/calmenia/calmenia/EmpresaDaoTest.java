package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.dao.EmpresaDao;
import br.com.calmenia.calmenia.listeners.DaoListener;

/** The restaurant loads through the real Parse SDK from the local Parse Server and is kept. */
public class EmpresaDaoTest extends TesteComBackend {

    @Test
    public void carregaEGuardaORestaurante() {
        final Object[] resposta = new Object[1];
        EmpresaDao.getInstance().getEmpresaById(EMPRESA, new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                resposta[0] = object;
            }

            @Override
            public void onError() {
                resposta[0] = "erro";
            }
        });
        esperar(() -> resposta[0] != null);

        Empresa empresa = Empresa.getInstance();
        assertEquals(EMPRESA, empresa.getObjectId());
        assertEquals("Hamburgueria Demo", empresa.getRazaosocial());
        assertTrue(empresa.isHasDelivery());
    }
}
