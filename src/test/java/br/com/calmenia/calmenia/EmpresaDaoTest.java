package br.com.calmenia.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.dao.EmpresaDao;

/** The restaurant loads through the real Parse SDK from the local Parse Server and is kept. */
public class EmpresaDaoTest extends TesteComBackend {

    @Test
    public void carregaEGuardaORestaurante() {
        chamar(l -> EmpresaDao.getInstance().getEmpresaById(EMPRESA, l));

        Empresa empresa = Empresa.getInstance();
        assertEquals(EMPRESA, empresa.getObjectId());
        assertEquals("Hamburgueria Demo", empresa.getRazaosocial());
        assertTrue(empresa.isHasDelivery());
    }
}
