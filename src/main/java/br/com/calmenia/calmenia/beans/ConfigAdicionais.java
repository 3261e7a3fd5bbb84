/*
 * Describes one add-on configuration of a product category. It carries a name, a mandatory flag, a
 * quantity, an order and the sources its options come from: another product category, a free-text
 * category, a composition category, or flavors by category or product type. getInstance maps a
 * Parse object's fields onto it, building nested categories through their own getInstance methods,
 * and compareTo lets lists be sorted by order. It travels between Android components as a
 * Parcelable holding one Gson JSON string, read back into a temporary copy whose fields are copied
 * over.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.com.calmenia.calmenia.enums.TipoSabor;

import com.google.gson.Gson;
import com.parse.ParseObject;

public class ConfigAdicionais implements Parcelable, Comparable<ConfigAdicionais> {

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfigAdicionais that = (ConfigAdicionais) o;

        // Only the id counts, so two entries with null ids are equal.
        return this.id != null ? this.id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return this.id != null ? this.id.hashCode() : 0;
    }

    private String id;
    private CategoriaProduto categoriaFonte;
    private String nome;
    private boolean obrigatorio;
    private int quantidade;
    private CategoriaFreeText categoriaFreeText;
    /* Composição */
    private CategoriaProduto categoriaComposicao;
    private boolean freeTextSelecionado;

    private CategoriaProduto categoriaSabor;
    private TipoProduto tipoProdutoSabor;
    /**
     * Sort key for compareTo; lower values come first.
     */
    private int order;

    public TipoSabor getTipoSabor() {
        return tipoSabor;
    }

    public void setTipoSabor(TipoSabor tipoSabor) {
        this.tipoSabor = tipoSabor;
    }

    /**
     * Set only from "flavorSourceType"; it stays null when that key is absent or holds any other
     * value.
     */
    private TipoSabor tipoSabor;

    public ConfigAdicionais() {
    }

    protected ConfigAdicionais(Parcel in) {
        Gson gson = new Gson();
        // Reads the one JSON string from writeToParcel; every field, including tipoSabor declared
        // below the accessors, must be copied here or it is lost in transit.
        ConfigAdicionais aux = gson.fromJson(in.readString(), ConfigAdicionais.class);
        this.id = aux.id;
        this.categoriaFonte = aux.categoriaFonte;
        this.nome = aux.nome;
        this.obrigatorio = aux.obrigatorio;
        this.quantidade = aux.quantidade;
        this.categoriaFreeText = aux.categoriaFreeText;
        this.categoriaComposicao = aux.categoriaComposicao;
        this.freeTextSelecionado = aux.freeTextSelecionado;
        this.categoriaSabor = aux.categoriaSabor;
        this.tipoProdutoSabor = aux.tipoProdutoSabor;
        this.order = aux.order;
        this.tipoSabor = aux.tipoSabor;
    }

    /**
     * Android rebuilds instances through this, and each one goes through the JSON constructor
     * above.
     */
    public static final Creator<ConfigAdicionais> CREATOR = new Creator<ConfigAdicionais>() {
        @Override
        public ConfigAdicionais createFromParcel(Parcel in) {
            return new ConfigAdicionais(in);
        }

        @Override
        public ConfigAdicionais[] newArray(int size) {
            return new ConfigAdicionais[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CategoriaProduto getCategoriaFonte() {
        return categoriaFonte;
    }

    public void setCategoriaFonte(CategoriaProduto categoriaFonte) {
        this.categoriaFonte = categoriaFonte;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public boolean isObrigatorio() {
        return obrigatorio;
    }

    public void setObrigatorio(boolean obrigatorio) {
        this.obrigatorio = obrigatorio;
    }

    public int getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }

    public CategoriaFreeText getCategoriaFreeText() {
        return categoriaFreeText;
    }

    public void setCategoriaFreeText(CategoriaFreeText categoriaFreeText) {
        this.categoriaFreeText = categoriaFreeText;
    }

    public CategoriaProduto getCategoriaComposicao() {
        return categoriaComposicao;
    }

    public void setCategoriaComposicao(CategoriaProduto categoriaComposicao) {
        this.categoriaComposicao = categoriaComposicao;
    }

    public boolean isFreeTextSelecionado() {
        return freeTextSelecionado;
    }

    public void setFreeTextSelecionado(boolean freeTextSelecionado) {
        this.freeTextSelecionado = freeTextSelecionado;
    }

    public CategoriaProduto getCategoriaSabor() {
        return categoriaSabor;
    }

    public void setCategoriaSabor(CategoriaProduto categoriaSabor) {
        this.categoriaSabor = categoriaSabor;
    }


    public TipoProduto getTipoProdutoSabor() {
        return tipoProdutoSabor;
    }

    public void setTipoProdutoSabor(TipoProduto tipoProdutoSabor) {
        this.tipoProdutoSabor = tipoProdutoSabor;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // The whole object goes into one string, so nested categories and the free-text category
        // are serialized in full.
        dest.writeString(gson.toJson(this));

        Log.e("teste", gson.toJson(this));
    }


    /**
     * Fields past the id are read only when "nome" exists, so a bare object gives an id-only entry
     * with order 0. The source keys are each optional and independent, so an entry may set several
     * sources. Each nested category is fully built and can recurse back here through its own
     * configAdicionais.
     */
    public static ConfigAdicionais getInstance(ParseObject object) {
        ConfigAdicionais configAdicionais = new ConfigAdicionais();
        configAdicionais.setId(object.getObjectId());
        if (object.containsKey("nome")) {
            configAdicionais.setNome(object.getString("nome"));
            configAdicionais.setObrigatorio(object.getBoolean("isMandatory"));
            configAdicionais.setQuantidade(object.getInt("qtd"));
            if (object.containsKey("categoriafonte")) {
                CategoriaProduto categoriaFonte = CategoriaProduto.getInstance(object.getParseObject("categoriafonte"));
                configAdicionais.setCategoriaFonte(categoriaFonte);
            }
            if(object.containsKey("categoryFreeTextSource")){
                CategoriaFreeText categoriaFreeText = CategoriaFreeText.getInstance(object.getParseObject("categoryFreeTextSource"));
                configAdicionais.setCategoriaFreeText(categoriaFreeText);
            }
            if(object.containsKey("compositionSource")){
                CategoriaProduto categoriaComposicao = CategoriaProduto.getInstance(object.getParseObject("compositionSource"));
                configAdicionais.setCategoriaComposicao(categoriaComposicao);
            }
            // Set whenever "nome" is present, whether or not a free-text category was supplied.
            configAdicionais.setFreeTextSelecionado(object.getBoolean("FreeTextShouldComeSelected"));
            if(object.containsKey("flavoursSource")){
                CategoriaProduto categoriaSabor = CategoriaProduto.getInstance(object.getParseObject("flavoursSource"));
                configAdicionais.setCategoriaSabor(categoriaSabor);
            }
            if(object.containsKey("flavorSourceType")){
                // Matches exact strings: "KType" maps to KTYPE and "KCategory" to KCATEGORY;
                // "ktype" or any other text leaves tipoSabor unset.
                if(object.getString("flavorSourceType").equals("KType")){
                    configAdicionais.setTipoSabor(TipoSabor.KTYPE);
                }else if(object.getString("flavorSourceType").equals("KCategory")){
                    configAdicionais.setTipoSabor(TipoSabor.KCATEGORY);
                }
            }
            if(object.containsKey("flavoursSourceProductType")){
                TipoProduto tipoProduto = TipoProduto.getInstance(object.getParseObject("flavoursSourceProductType"));
                configAdicionais.setTipoProdutoSabor(tipoProduto);
            }
            // Sets the key that CategoriaProduto.getInstance sorts these entries by.
            configAdicionais.setOrder(object.getInt("order"));
        }
        return configAdicionais;
    }

    @Override
    public int compareTo(ConfigAdicionais another) {
        // Compares with < and > rather than subtracting, so extreme order values cannot overflow.
        // Example: orders 2 and 5 give -1, and equal orders give 0.
        return this.order < another.order ? -1
                : this.order > another.order ? 1
                : 0;
    }
}
