/*
 * Reads and writes a restaurant app's product data on a Parse backend. It lists the current
 * company's active products by type, by category, by type and category together, or by name, and
 * it keeps each user's favourites and ratings. Every method builds pointers from the ids held by
 * Empresa.getInstance() and, where needed, Usuario.getInstance(), so both must hold ids before any
 * call. Requests run in the background. Inside the Parse callback, each result becomes an app bean
 * (Produto, Favorito or Classificacao) handed to the DaoListener through onSuccess; any
 * ParseException becomes a bare onError with no detail.
 */
package br.com.calmenia.calmenia.dao;

import br.com.calmenia.calmenia.beans.CategoriaProduto;
import br.com.calmenia.calmenia.beans.Classificacao;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.Favorito;
import br.com.calmenia.calmenia.beans.Produto;
import br.com.calmenia.calmenia.beans.TipoProduto;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.listeners.DaoListener;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ProdutoDao {

    /**
     * Shared instance, created on the first getInstance call. The class holds no other state, so
     * every caller reaches the same stateless methods.
     */
    private static ProdutoDao dao;

    /**
     * Lazily creates the single instance; later calls return that same object.
     */
    public static ProdutoDao getInstance() {
        if (dao == null) {
            dao = new ProdutoDao();
        }
        return dao;
    }

    /**
     * Buscar produtos pelo tipo selecionado
     */
    public void buscarProdutosPorTipo(TipoProduto tipoProduto, final DaoListener listener) {
        // createWithoutData only builds a pointer that carries the id, with no network call, and
        // that pointer serves as an equality constraint on the "company" column. Results come from
        // the company Empresa holds at call time.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject tipoObj = ParseObject.createWithoutData("ProductType", tipoProduto.getId());

        // The filters combine as AND: company, product type and the active flag must all match.
        ParseQuery<ParseObject> queryProduto = ParseQuery.getQuery("Product");
        queryProduto.whereEqualTo("company", empresaObj);
        queryProduto.whereEqualTo("productType", tipoObj);
        // Each include makes the server return the referenced object fetched in full inside the
        // product, and on a dotted path each object along the way. The Produto built in the
        // callback then has its region, category, type, variations and extra-configuration sources
        // with no further requests. A path left out arrives as an unfetched pointer.
        queryProduto.include("regiao");
        queryProduto.include("productCategory.configAdicionais.categoriafonte");
        queryProduto.include("productCategory.configAdicionais.categoryFreeTextSource.freeTextItens");
        queryProduto.include("productCategory.configAdicionais.compositionSource");
        queryProduto.include("productCategory.configAdicionais.flavoursSource");
        queryProduto.include("productCategory.configAdicionais.flavoursSourceProductType");
        queryProduto.include("productCategory");
        queryProduto.include("productCategory.productType");
        queryProduto.include("productType");
        queryProduto.include("variations.variationTemplate");
        queryProduto.include("variations.variations");
        queryProduto.include("variations.variations.variation");
        queryProduto.include("configAdicionais");
        queryProduto.include("configAdicionais.categoriafonte");
        queryProduto.include("configAdicionais.categoryFreeTextSource");
        queryProduto.include("configAdicionais.categoryFreeTextSource.freeTextItens");
        queryProduto.include("configAdicionais.compositionSource");
        queryProduto.include("configAdicionais.flavoursSource");
        // Among the product queries, only this one and isFavorito fetch "flavorSourceType".
        queryProduto.include("configAdicionais.flavorSourceType");
        queryProduto.include("configAdicionais.flavoursSourceProductType");

        // Raises the per-request cap to 1000 rows, so a company with more active products of this
        // type gets the first 1000 in "order" sequence.
        queryProduto.setLimit(1000);
        queryProduto.whereEqualTo("active", true);
        // Sorts by the backend's "order" field rather than alphabetically.
        queryProduto.addAscendingOrder("order");

        // When the request finishes, the callback calls either onSuccess with the list or onError.
        queryProduto.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<Produto> produtoList = new ArrayList<Produto>();
                    for (int i = 0; i < objects.size(); i++) {
                        // Produto.getInstance converts each row, and the list keeps the server's
                        // order. No matches give an empty list through onSuccess, not onError.
                        Produto produto = Produto.getInstance(objects.get(i));
                        produtoList.add(produto);
                    }
                    listener.onSuccess(produtoList);
                } else {
                    // The ParseException is not passed on, so callers cannot tell a network
                    // failure from a server error.
                    listener.onError();
                }
            }
        });
    }

    /**
     * Buscar produtos pela categoria e tipo selecionados
     */
    public void buscarProdutosPorCategoriaETipo(CategoriaProduto categoriaProduto, TipoProduto tipoProduto, final DaoListener listener) {

        // Same company scoping as buscarProdutosPorTipo, plus a category pointer; categoriaProduto
        // and tipoProduto must both carry ids.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject categoriaObj = ParseObject.createWithoutData("ProductCategory", categoriaProduto.getId());
        ParseObject tipoObj = ParseObject.createWithoutData("ProductType", tipoProduto.getId());

        ParseQuery<ParseObject> queryProduto = ParseQuery.getQuery("Product");
        queryProduto.whereEqualTo("company", empresaObj);
        queryProduto.whereEqualTo("productType", tipoObj);
        // The pointer filters and the active flag below are ANDed, so a product must match the
        // company, the type and the category at once.
        queryProduto.whereEqualTo("productCategory", categoriaObj);
        queryProduto.setLimit(1000);
        // Only the category, the type and the category's type are fetched. Produtos built here get
        // their variations, region and configAdicionais only as unfetched pointers, unlike those
        // from buscarProdutosPorTipo.
        queryProduto.include("productCategory");
        queryProduto.include("productType");
        queryProduto.include("productCategory.productType");
        queryProduto.whereEqualTo("active", true);
        // Sorted by name, unlike the "order" sequence used by the type-only and category-only
        // listings.
        queryProduto.addAscendingOrder("name");
        queryProduto.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<Produto> produtoList = new ArrayList<Produto>();
                    for (int i = 0; i < objects.size(); i++) {
                        Produto produto = Produto.getInstance(objects.get(i));
                        produtoList.add(produto);
                    }
                    // Empty list when nothing matches.
                    listener.onSuccess(produtoList);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Buscar produtos pela categoria selecionada
     */
    public void buscarProdutosPorCategoria(CategoriaProduto categoriaProduto, final DaoListener listener) {
        // No product type filter, so active products of any type in this category are returned.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject categoriaObj = ParseObject.createWithoutData("ProductCategory", categoriaProduto.getId());

        ParseQuery<ParseObject> queryProduto = ParseQuery.getQuery("Product");
        queryProduto.whereEqualTo("company", empresaObj);
        queryProduto.whereEqualTo("productCategory", categoriaObj);
        // Same include set as buscarProdutosPorTipo except "configAdicionais.flavorSourceType".
        queryProduto.include("regiao");
        queryProduto.include("productCategory.configAdicionais.categoriafonte");
        queryProduto.include("productCategory.configAdicionais.categoryFreeTextSource.freeTextItens");
        queryProduto.include("productCategory.configAdicionais.compositionSource");
        queryProduto.include("productCategory.configAdicionais.flavoursSource");
        queryProduto.include("productCategory.configAdicionais.flavoursSourceProductType");
        queryProduto.include("productCategory");
        queryProduto.include("productCategory.productType");
        queryProduto.include("productType");
        queryProduto.include("variations.variationTemplate");
        queryProduto.include("variations.variations");
        queryProduto.include("variations.variations.variation");
        queryProduto.include("configAdicionais");
        queryProduto.include("configAdicionais.categoriafonte");
        queryProduto.include("configAdicionais.categoryFreeTextSource");
        queryProduto.include("configAdicionais.categoryFreeTextSource.freeTextItens");
        queryProduto.include("configAdicionais.compositionSource");
        queryProduto.include("configAdicionais.flavoursSource");
        queryProduto.include("configAdicionais.flavoursSourceProductType");

        // Same 1000-row cap and "order" sequence as the type listing.
        queryProduto.setLimit(1000);
        queryProduto.whereEqualTo("active", true);
        queryProduto.addAscendingOrder("order");

        queryProduto.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<Produto> produtoList = new ArrayList<Produto>();
                    for (int i = 0; i < objects.size(); i++) {
                        Produto produto = Produto.getInstance(objects.get(i));
                        produtoList.add(produto);
                    }
                    listener.onSuccess(produtoList);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Buscar produtos pelo nome (parte do nome, sem diferenciar maiúsculas)
     */
    public void buscarProdutosPorNome(String nome, final DaoListener listener) {
        // nome must not be null, because the escaping step calls replaceAll on it.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());

        // The typed text is matched literally: regex metacharacters are escaped.
        String regex = nome.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");

        ParseQuery<ParseObject> queryProduto = ParseQuery.getQuery("Product");
        queryProduto.whereEqualTo("company", empresaObj);
        // The escaped pattern is unanchored, so it matches anywhere in the name, and flag "i"
        // ignores case. Typing "x (2)" becomes the pattern x \(2\), which matches a product named
        // "Suco X (2) litros".
        queryProduto.whereMatches("name", regex, "i");
        // Only what the menu offers: products of active, visible categories (not add-ons or flavours).
        ParseQuery<ParseObject> queryCategoria = ParseQuery.getQuery("ProductCategory");
        queryCategoria.whereEqualTo("active", true);
        queryCategoria.whereEqualTo("visible", true);
        // whereMatchesQuery keeps only products whose productCategory pointer is a row returned by
        // queryCategoria. An active product in an inactive or hidden category is therefore left
        // out.
        queryProduto.whereMatchesQuery("productCategory", queryCategoria);
        queryProduto.include("regiao");
        queryProduto.include("productCategory.configAdicionais.categoriafonte");
        queryProduto.include("productCategory.configAdicionais.categoryFreeTextSource.freeTextItens");
        queryProduto.include("productCategory.configAdicionais.compositionSource");
        queryProduto.include("productCategory.configAdicionais.flavoursSource");
        queryProduto.include("productCategory.configAdicionais.flavoursSourceProductType");
        queryProduto.include("productCategory");
        queryProduto.include("productCategory.productType");
        queryProduto.include("productType");
        queryProduto.include("variations.variationTemplate");
        queryProduto.include("variations.variations");
        queryProduto.include("variations.variations.variation");
        queryProduto.include("configAdicionais");
        queryProduto.include("configAdicionais.categoriafonte");
        queryProduto.include("configAdicionais.categoryFreeTextSource");
        queryProduto.include("configAdicionais.categoryFreeTextSource.freeTextItens");
        queryProduto.include("configAdicionais.compositionSource");
        queryProduto.include("configAdicionais.flavoursSource");
        queryProduto.include("configAdicionais.flavoursSourceProductType");
        // There is no setLimit here, so the server's default result cap applies instead of the
        // 1000 used by the listings.
        queryProduto.whereEqualTo("active", true);
        queryProduto.addAscendingOrder("name");

        queryProduto.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<Produto> produtoList = new ArrayList<Produto>();
                    for (int i = 0; i < objects.size(); i++) {
                        // Results arrive in alphabetical order; an empty list means no name
                        // matched.
                        produtoList.add(Produto.getInstance(objects.get(i)));
                    }
                    listener.onSuccess(produtoList);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Favoritar produto
     */
    public void favoritarProduto(final Produto produto, final DaoListener listener) {
        // Builds a FavoriteProductUser link row for this company, product and the current user.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject produtoObj = ParseObject.createWithoutData("Product", produto.getId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        // ParseObject.create makes an unsaved object with no objectId, so the callback reads the
        // id only after the save has succeeded. The variable is final so the callback can reach
        // it.
        final ParseObject favoritoObj = ParseObject.create("FavoriteProductUser");
        favoritoObj.put("company", empresaObj);
        favoritoObj.put("product", produtoObj);
        favoritoObj.put("user", usuarioObj);
        // No lookup for an existing favourite runs before the save, so favouriting the same
        // product twice stores two rows for the same user and product.
        favoritoObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The returned Favorito carries the new row id and the caller's produto. That
                    // id is what desfavoritarProduto deletes by.
                    Favorito favorito = new Favorito();
                    favorito.setId(favoritoObj.getObjectId());
                    favorito.setProduto(produto);
                    listener.onSuccess(favorito);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Desfavoritar produto
     */
    public void desfavoritarProduto(Favorito favorito, final DaoListener listener) {
        // A pointer holding favorito.getId() is enough for deleteInBackground, with no fetch
        // first. The Favorito must carry the row id, as those from favoritarProduto do.
        ParseObject favoritoObj = ParseObject.createWithoutData("FavoriteProductUser", favorito.getId());
        favoritoObj.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Success carries no data, and the return stops onError from also running.
                    listener.onSuccess(null);
                    return;
                }
                listener.onError();
            }
        });

    }

    /**
     * Buscar produtos favoritos
     */
    public void buscarFavoritos(final DaoListener listener) {
        // Limits the search to the current user's favourites within the current company.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("FavoriteProductUser");
        query.whereEqualTo("company", empresaObj);
        query.whereEqualTo("user", usuarioObj);
        // The rows fetched are FavoriteProductUser links, so every include path starts with
        // "product." to reach into the linked product.
        query.include("product.regiao");
        query.include("product.productCategory");
        query.include("product.productCategory.productType");
        query.include("product.productCategory.configAdicionais.categoriafonte");
        query.include("product.productCategory.configAdicionais.categoryFreeTextSource.freeTextItens");
        query.include("product.productCategory.configAdicionais.compositionSource");
        query.include("product.productCategory.configAdicionais.flavoursSource");
        query.include("product.productCategory.configAdicionais.flavoursSourceProductType");
        query.include("product.productType");
        query.include("product.variations.variationTemplate");
        query.include("product.variations.variations");
        query.include("product.variations.variations.variation");
        query.include("product.configAdicionais.categoriafonte");
        query.include("product.configAdicionais.categoryFreeTextSource");
        query.include("product.configAdicionais.categoryFreeTextSource.freeTextItens");
        query.include("product.configAdicionais.compositionSource");
        query.include("product.configAdicionais.flavoursSource");
        query.include("product.configAdicionais.flavoursSourceProductType");

        // With no setLimit and no sort, the server's default cap applies and the order is
        // unspecified.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    List<Produto> favoritos = new ArrayList<>();
                    for (int i = 0; i < objects.size(); i++) {
                        // Yields a list of Produto built from each row's "product" pointer rather
                        // than Favorito objects, so the favourite row ids are not returned to the
                        // caller here.
                        Produto favorito = Produto.getInstance(objects.get(i).getParseObject("product"));
                        favoritos.add(favorito);
                    }
                    listener.onSuccess(favoritos);
                } else {
                    listener.onError();
                }
            }
        });

    }

    /**
     * Verificar se é favorito
     */
    public void isFavorito(Produto produto, final DaoListener listener) {
        // Looks up the link row for this company, product and user.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject produtoObj = ParseObject.createWithoutData("Product", produto.getId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("FavoriteProductUser");
        query.whereEqualTo("company", empresaObj);
        query.whereEqualTo("product", produtoObj);
        query.whereEqualTo("user", usuarioObj);
        query.include("product.regiao");
        query.include("product.productCategory");
        query.include("product.productCategory.productType");
        query.include("product.productType");
        query.include("product.variations.variationTemplate");
        query.include("product.variations.variations");
        query.include("product.variations.variations.variation");
        query.include("product.configAdicionais.categoriafonte");
        query.include("product.configAdicionais.categoryFreeTextSource");
        query.include("product.configAdicionais.categoryFreeTextSource.freeTextItens");
        query.include("product.configAdicionais.compositionSource");
        query.include("product.configAdicionais.flavoursSource");
        query.include("product.configAdicionais.flavorSourceType");
        query.include("product.configAdicionais.flavoursSourceProductType");

        // getFirstInBackground reports a ParseException when no row matches, so onError here also
        // means "not a favourite", not only a failure. If duplicate rows exist, just one is
        // returned.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null && object != null) {
                    // Favorito.getInstance wraps the found link row for onSuccess.
                    Favorito favorito = Favorito.getInstance(object);
                    listener.onSuccess(favorito);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Buscar classificacao feita pelo usuario para um determinado produto
     */
    public void buscarClassificacao(Produto produto, final DaoListener listener) {
        // Looks up the current user's rating of produto in the current company.
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject produtoObj = ParseObject.createWithoutData("Product", produto.getId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductRating");
        query.whereEqualTo("product", produtoObj);
        query.whereEqualTo("user", usuarioObj);
        query.whereEqualTo("company", empresaObj);
        // A product the user has not rated ends in an error from getFirstInBackground, so onError
        // stands for both "no rating yet" and a failure. If aplicarClassificacao has inserted
        // several rows, only the first one found is returned.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Classificacao classificacao = new Classificacao();
                    classificacao.setId(object.getObjectId());
                    // getInt yields 0 when "rating" is missing or not a number.
                    classificacao.setRating(object.getInt("rating"));
                    listener.onSuccess(classificacao);
                } else {
                    listener.onError();
                }
            }
        });

    }

    /**
     * Aplicar classificacao
     */
    public void aplicarClassificacao(final int classificacao, Produto produto, final DaoListener listener) {
        ParseObject empresaObj = ParseObject.createWithoutData("Company", Empresa.getInstance().getObjectId());
        ParseObject produtoObj = ParseObject.createWithoutData("Product", produto.getId());
        ParseObject usuarioObj = ParseUser.createWithoutData("_User", Usuario.getInstance().getId());

        // Every call inserts a new ProductRating row and never updates an earlier one by the same
        // user. classificacao is stored as given, with no range check.
        final ParseObject classificacaoObj = ParseObject.create("ProductRating");
        classificacaoObj.put("product", produtoObj);
        classificacaoObj.put("user", usuarioObj);
        classificacaoObj.put("company", empresaObj);
        classificacaoObj.put("rating", classificacao);

        classificacaoObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The Classificacao is built from the saved row id and the value passed in,
                    // not read back from the server.
                    Classificacao clas = new Classificacao();
                    clas.setId(classificacaoObj.getObjectId());
                    clas.setRating(classificacao);
                    listener.onSuccess(clas);
                } else {
                    listener.onError();
                }
            }
        });
    }

}
