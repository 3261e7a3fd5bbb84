/*
 * Product record converted from a Parse object by getInstance and passed between Android
 * components as a Parcelable. getInstance copies scalar fields directly. It hands each pointer or
 * list entry to the matching bean's factory, CategoriaProduto, TipoProduto, VariacaoProduto or
 * ConfigAdicionais, and builds regiao through a VinhoRegiao constructor. Parceling turns the whole
 * object, nested beans included, into one Gson JSON string. The Parcel constructor decodes that
 * string and copies every field back. Identity for equals and hashCode is the Parse object id
 * alone.
 */
package br.com.calmenia.calmenia.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Produto implements Parcelable{

    private String id;
    private String nome;
    private double valor;
    private double valorAntigo;
    private String descricao;
    private String imagem;
    private boolean hasVariationPrice;
    private boolean featured;
    private double classificacao;
    private int ordem;
    private CategoriaProduto categoria;
    private TipoProduto tipoProduto;
    private List<VariacaoProduto> variacoesProdutos;
    private List<ConfigAdicionais> configAdicionais;

    /**
     * Propriedade usada somente localmente, não sendo recebida do banco; serve pra
     * identificar qual produto foi selecionado
     */
    private boolean selecionado;

    private VinhoRegiao regiao;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Produto produto = (Produto) o;

        // Products are equal when their ids match or both ids are null. Name, price and every
        // other field are ignored, so a changed price does not change how a product is found in
        // sets or lists.
        return !(id != null ? !id.equals(produto.id) : produto.id != null);

    }

    @Override
    public int hashCode() {
        // Kept in step with equals: a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    public Produto() {

    }

    protected Produto(Parcel in) {
        Gson gson = new Gson();
        // Reads the single JSON string written by writeToParcel. A field is lost after parceling
        // unless it is copied here, so a new field needs a matching line in this list.
        Produto produto = gson.fromJson(in.readString(), Produto.class);
        this.id = produto.getId();
        this.nome = produto.getNome();
        this.valor = produto.getValor();
        this.valorAntigo = produto.getValorAntigo();
        this.descricao = produto.getDescricao();
        this.imagem = produto.getImagem();
        this.hasVariationPrice = produto.isHasVariationPrice();
        this.featured = produto.isFeatured();
        this.classificacao = produto.getClassificacao();
        this.ordem = produto.getOrdem();
        this.categoria = produto.getCategoria();
        this.tipoProduto = produto.getTipoProduto();
        this.variacoesProdutos = produto.getVariacoesProdutos();
        this.configAdicionais = produto.getConfigAdicionais();
        // selecionado is serialized by Gson along with everything else, so a local selection
        // survives a trip through a Parcel.
        this.selecionado = produto.isSelecionado();
        this.regiao = produto.getRegiao();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CategoriaProduto getCategoria() {
        return categoria;
    }

    public void setCategoria(CategoriaProduto categoria) {
        this.categoria = categoria;
    }

    public TipoProduto getTipoProduto() {
        return tipoProduto;
    }

    public void setTipoProduto(TipoProduto tipoProduto) {
        this.tipoProduto = tipoProduto;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public double getClassificacao() {
        return classificacao;
    }

    public void setClassificacao(double classificacao) {
        this.classificacao = classificacao;
    }

    public int getOrdem() {
        return ordem;
    }

    public void setOrdem(int ordem) {
        this.ordem = ordem;
    }

    public boolean isHasVariationPrice() {
        return hasVariationPrice;
    }

    public void setHasVariationPrice(boolean hasVariationPrice) {
        this.hasVariationPrice = hasVariationPrice;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public List<VariacaoProduto> getVariacoesProdutos() {
        return variacoesProdutos;
    }

    public void setVariacoesProdutos(List<VariacaoProduto> variacoesProdutos) {
        this.variacoesProdutos = variacoesProdutos;
    }

    public List<ConfigAdicionais> getConfigAdicionais() {
        return configAdicionais;
    }

    public void setConfigAdicionais(List<ConfigAdicionais> configAdicionais) {
        this.configAdicionais = configAdicionais;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    public VinhoRegiao getRegiao() {
        return regiao;
    }

    public void setRegiao(VinhoRegiao regiao) {
        this.regiao = regiao;
    }

    public double getValorAntigo() {
        return valorAntigo;
    }

    public void setValorAntigo(double valorAntigo) {
        this.valorAntigo = valorAntigo;
    }

    public static Produto getInstance(ParseObject parseObject) {

        Produto produto = new Produto();
        produto.setId(parseObject.getObjectId());

        // Pointers are converted only when their key exists. Otherwise categoria and tipoProduto
        // stay null.
        if(parseObject.containsKey("productCategory")) {
            CategoriaProduto categoriaProduto = CategoriaProduto.getInstance(parseObject.getParseObject("productCategory"));
            produto.setCategoria(categoriaProduto);
        }

        if(parseObject.containsKey("productType")) {
            TipoProduto tipoProduto = TipoProduto.getInstance(parseObject.getParseObject("productType"));
            produto.setTipoProduto(tipoProduto);
        }

        // Unlike the pointers above and the image below, these scalar fields are read with no
        // containsKey check.
        produto.setNome(parseObject.getString("name"));
        produto.setValor(parseObject.getDouble("value"));
        produto.setValorAntigo(parseObject.getDouble("originalValue"));
        produto.setDescricao(parseObject.getString("description"));

        // The image is kept as the URL of the ParseFile under the android key, not as the file
        // itself. With no such key, imagem stays null.
        if(parseObject.containsKey("android")) {
            ParseFile parseFile = parseObject.getParseFile("android");
            produto.setImagem(parseFile.getUrl());
        }
        produto.setHasVariationPrice(parseObject.getBoolean("hasVariationPrice"));
        produto.setFeatured(parseObject.getBoolean("featured"));
        produto.setClassificacao(parseObject.getDouble("ratingAverage"));
        produto.setOrdem(parseObject.getInt("order"));

        if(parseObject.containsKey("variations")) {

            List<ParseObject> variations = parseObject.getList("variations");
            List<VariacaoProduto> variacaoProdutos = new ArrayList<>();

            // variacoesProdutos is set only for a non-empty list. A null or empty variations list
            // leaves the field null rather than an empty list, so readers must check for null.
            if(variations != null && variations.size() > 0) {

                for(int i = 0; i < variations.size(); i++) {

                    VariacaoProduto variacaoProduto = VariacaoProduto.getInstance(variations.get(i));
                    variacaoProdutos.add(variacaoProduto);

                }

                produto.setVariacoesProdutos(variacaoProdutos);

            }

        }

        // Unlike variations, configAdicionais is stored even when the list is empty, which gives
        // an empty list rather than null.
        if(parseObject.containsKey("configAdicionais")) {

            List<ParseObject> parseObjects = parseObject.getList("configAdicionais");
            List<ConfigAdicionais> configAdicionaisList = new ArrayList<>();

            for(int i = 0; i < parseObjects.size(); i++) {

                ConfigAdicionais configAdicionais = ConfigAdicionais.getInstance(parseObjects.get(i));
                configAdicionaisList.add(configAdicionais);

            }

            // Sorted in the natural order of ConfigAdicionais before being stored, so callers
            // receive it already ordered.
            Collections.sort(configAdicionaisList);

            produto.setConfigAdicionais(configAdicionaisList);

        }

        if(parseObject.containsKey("regiao")) {
            // The region is built by passing the ParseObject to a VinhoRegiao constructor, not
            // through a getInstance factory.
            produto.setRegiao(new VinhoRegiao(parseObject.getParseObject("regiao")));
        }

        return produto;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // Nested beans and lists are written by Gson inside this one string, not through their own
        // writeToParcel. The Parcel constructor must read exactly this one string.
        dest.writeString(gson.toJson(this));
    }

    /**
     * Android finds this field by name when unparceling, and it routes to the Parcel constructor
     * above.
     */
    public static final Creator<Produto> CREATOR = new Creator<Produto>() {
        @Override
        public Produto createFromParcel(Parcel in) {
            return new Produto(in);
        }

        @Override
        public Produto[] newArray(int size) {
            return new Produto[size];
        }
    };
}
