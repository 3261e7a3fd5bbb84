package br.com.calmenia.calmenia.beans;

import com.parse.ParseObject;

/**
 * Order status (Parse class "PedidoStatus"): a name and the URL of its icon file. Kept inside
 * Pedido, so it holds only plain fields.
 */
public class StatusPedido {

    private String id;
    private String nome;
    private String icone;

    public StatusPedido() {

    }

    public String getNome() {
        return nome;
    }

    public String getIcone() {
        return icone;
    }

    /**
     * Absent keys stay null; only the icon file's URL is kept.
     */
    public static StatusPedido getInstance(ParseObject object) {
        StatusPedido statusPedido = new StatusPedido();
        statusPedido.id = object.getObjectId();
        if (object.containsKey("name")) statusPedido.nome = object.getString("name");
        if (object.containsKey("icon")) statusPedido.icone = object.getParseFile("icon").getUrl();
        return statusPedido;
    }
}
