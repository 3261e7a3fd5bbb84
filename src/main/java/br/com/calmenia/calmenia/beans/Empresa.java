/*
 * Holds one company's profile, payment options, service flags, fees, location and branch list as a
 * mutable bean. An instance is filled either field by field through the long constructor or from a
 * Parse record. The Parse path maps record keys to fields, turns linked records into TipoDelivery
 * and TipoSomaSabor values, and builds branches recursively. Once built, the whole object travels
 * as a single Gson JSON string. saveInstance stores that string in private shared preferences and
 * getInstance restores it, while writeToParcel and the Parcel constructor use the same string to
 * pass it between Android components.
 */
package br.com.calmenia.calmenia.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.calmenia.calmenia.application.JustRestaurant;
import br.com.calmenia.calmenia.enums.TipoDelivery;
import br.com.calmenia.calmenia.enums.TipoSomaSabor;

import com.google.gson.Gson;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Every non-static, non-transient field is part of the Gson JSON used for storage and parcelling,
 * so a new field is stored and parcelled automatically. The Parcel constructor, however, copies
 * fields one by one and must be extended by hand, or the new field is lost after unparcelling.
 */
public class Empresa implements Parcelable {
    private String objectId;
    private String cnpj;
    private String cpf;
    private String razaosocial;
    private String descricao;
    private String textoEmpresa;
    private String horario;
    private String imagem;
    /**
     * Payment method flags; debito is declared further down. In the Parse constructor each is read
     * from its accept... key without a presence check.
     */
    private boolean credito, dinheiro, cheque;
    private String telefonePrimario, telefoneSecundario;
    private String endereco, instagram;
    private boolean fotoCardapio;
    private String mercadoPagoPublicKey, mercadoPagoAccessKey;
    private boolean hasReserva, hasFidelidade, hasInstagram, hasSale, hasDelivery, hasTakeout, hasOnSite;
    private int tempoMedioEntrega;
    private String emailContato;
    private double valorTaxaEntrega;
    private boolean canBuyPayingOutsideApp, canBuyPayingOnApp, isTimeConfigured, showOnlyCategoryOnMenu;
    private int tempoMedioTakeout;
    private boolean sendReturnOnTakeout;
    private boolean closed;
    /**
     * Both come from one Parse geo point, so they are set together or stay 0.0 together.
     */
    private double latitude, longitude;
    private boolean shouldChargeService;
    private double serviceTxValue;
    /**
     * Branches, each a full Empresa that can carry branches of its own.
     */
    private List<Empresa> filiais;
    /**
     * Neither field constructor nor the Parse constructor sets this; only the setter and the JSON
     * round trips change it.
     */
    private boolean selecionado;

    private String siteUrl;
    private String customCardapioTitle;
    private boolean customCardapio;
    private boolean usePolygon;

    public String getCustomCardapioTitle() {
        return customCardapioTitle;
    }

    public void setCustomCardapioTitle(String customCardapioTitle) {
        this.customCardapioTitle = customCardapioTitle;
    }

    public boolean isCustomCardapio() {
        return customCardapio;
    }

    public void setCustomCardapio(boolean customCardapio) {
        this.customCardapio = customCardapio;
    }

    /**
     * Leaves every field at its Java default, including a null gmt. Gson also calls this
     * constructor when decoding, so keys missing from the JSON keep these defaults.
     */
    public Empresa() {

    }

    /**
     * Boxed so it can be null: the no-arg constructor leaves it null, while the Parse constructor
     * stores 0 when the record has no gmt key.
     */
    private Integer gmt;

    private boolean debito;

    /**
     * Stays null unless the Parse record links a txEntregaType.
     */
    private TipoDelivery TIPODELIVERY;

    private TipoSomaSabor tipoSomaSabor;

    /**
     * Assigns each argument to its field exactly as given, with no checks; selecionado is the only
     * field left at its default. filiais is stored by reference, so later changes to the caller's
     * list are visible here.
     */
    public Empresa(String objectId, String cnpj, String cpf, Integer gmt, String razaosocial, String descricao, String textoEmpresa, String horario, String imagem, boolean credito, boolean debito, boolean dinheiro, boolean cheque, String telefonePrimario, String telefoneSecundario, String endereco, String instagram, boolean fotoCardapio, String mercadoPagoPublicKey, String mercadoPagoAccessKey, boolean hasReserva, boolean hasFidelidade, boolean hasInstagram, boolean hasSale, boolean hasDelivery, boolean hasTakeout, boolean hasOnSite, int tempoMedioEntrega, String emailContato, TipoDelivery TIPODELIVERY, double valorTaxaEntrega, boolean canBuyPayingOutsideApp, boolean canBuyPayingOnApp, boolean isTimeConfigured, boolean showOnlyCategoryOnMenu, int tempoMedioTakeout, boolean sendReturnOnTakeout, boolean closed, TipoSomaSabor tipoSomaSabor, double latitude, double longitude, boolean shouldChargeService, double serviceTxValue, List<Empresa> filiais,String siteUrl, String customCardapioTitle, boolean customCardapio, boolean usePolygon) {
        this.objectId = objectId;
        this.cnpj = cnpj;
        this.cpf = cpf;
        this.gmt = gmt;
        this.razaosocial = razaosocial;
        this.descricao = descricao;
        this.textoEmpresa = textoEmpresa;
        this.horario = horario;
        this.imagem = imagem;
        this.credito = credito;
        this.debito = debito;
        this.dinheiro = dinheiro;
        this.cheque = cheque;
        this.telefonePrimario = telefonePrimario;
        this.telefoneSecundario = telefoneSecundario;
        this.endereco = endereco;
        this.instagram = instagram;
        this.fotoCardapio = fotoCardapio;
        this.mercadoPagoPublicKey = mercadoPagoPublicKey;
        this.mercadoPagoAccessKey = mercadoPagoAccessKey;
        this.hasReserva = hasReserva;
        this.hasFidelidade = hasFidelidade;
        this.hasInstagram = hasInstagram;
        this.hasSale = hasSale;
        this.hasDelivery = hasDelivery;
        this.hasTakeout = hasTakeout;
        this.hasOnSite = hasOnSite;
        this.tempoMedioEntrega = tempoMedioEntrega;
        this.emailContato = emailContato;
        this.TIPODELIVERY = TIPODELIVERY;
        this.valorTaxaEntrega = valorTaxaEntrega;
        this.canBuyPayingOutsideApp = canBuyPayingOutsideApp;
        this.canBuyPayingOnApp = canBuyPayingOnApp;
        this.isTimeConfigured = isTimeConfigured;
        this.showOnlyCategoryOnMenu = showOnlyCategoryOnMenu;
        this.tempoMedioTakeout = tempoMedioTakeout;
        this.sendReturnOnTakeout = sendReturnOnTakeout;
        this.closed = closed;
        this.tipoSomaSabor = tipoSomaSabor;
        this.latitude = latitude;
        this.longitude = longitude;
        this.shouldChargeService = shouldChargeService;
        this.serviceTxValue = serviceTxValue;
        this.filiais = filiais;
        this.siteUrl = siteUrl;
        this.customCardapioTitle = customCardapioTitle;
        this.customCardapio = customCardapio;
        this.usePolygon = usePolygon;
    }

    /**
     * String keys guarded by containsKey become null when absent, while the boolean and number
     * keys are read with no guard. The optional parts (image, delivery type, flavor sum type,
     * location, service charge, branches) are assigned only when their key is present and
     * otherwise keep Java defaults.
     */
    public Empresa(ParseObject object) {
        this.objectId = object.getObjectId();
        this.cnpj = object.containsKey("cnpj") ? object.getString("cnpj") : null;
        this.cpf = object.containsKey("cpf") ? object.getString("cpf") : null;
        this.gmt = object.containsKey("gmt") ? object.getInt("gmt") : 0;
        this.razaosocial = object.containsKey("razaosocial") ? object.getString("razaosocial") : null;
        this.descricao = object.containsKey("description") ? object.getString("description") : null;
        this.textoEmpresa = object.containsKey("companyText") ? object.getString("companyText") : null;
        this.horario = object.containsKey("openHours") ? object.getString("openHours") : null;
        this.credito = object.getBoolean("acceptCreditCard");
        this.debito = object.getBoolean("acceptDebitCard");
        this.dinheiro = object.getBoolean("acceptCash");
        this.cheque = object.getBoolean("acceptCheck");
        this.telefonePrimario = object.containsKey("telefonePrimario") ? object.getString("telefonePrimario") : null;
        this.telefoneSecundario = object.containsKey("telefoneSecundario") ? object.getString("telefoneSecundario") : null;
        this.endereco = object.containsKey("enderecoString") ? object.getString("enderecoString") : null;
        this.instagram = object.containsKey("instagram") ? object.getString("instagram") : null;
        this.fotoCardapio = object.getBoolean("cardapioPhoto");
        this.mercadoPagoPublicKey = object.containsKey("mercadoPagoPublicKey") ? object.getString("mercadoPagoPublicKey") : null;
        this.mercadoPagoAccessKey = object.containsKey("mercadoPagoAccessKey") ? object.getString("mercadoPagoAccessKey") : null;
        this.hasReserva = object.getBoolean("hasReserva");
        this.hasFidelidade = object.getBoolean("hasFidelidade");
        this.hasInstagram = object.getBoolean("hasInstagram");
        this.hasSale = object.getBoolean("hasSale");
        this.hasDelivery = object.getBoolean("hasDelivery");
        this.hasTakeout = object.getBoolean("hasTakeout");
        this.hasOnSite = object.getBoolean("hasOnSite");
        this.tempoMedioEntrega = object.getInt("tempoMedioEntrega");
        this.emailContato = object.containsKey("emailContato") ? object.getString("emailContato") : null;
        this.valorTaxaEntrega = object.getDouble("vlTxEntregaFixo");
        // Only the file's URL is kept, not the file itself; imagem stays null when the record has
        // no image.
        if (object.has("iphoneImage")) {
            ParseFile profileImage = object.getParseFile("iphoneImage");
            this.imagem = profileImage.getUrl();
        }
        // A linked record whose id matches ALL, POLIGONO or CEP selects that type, and any other
        // id falls through to BAIRRO. Without the key the field stays null.
        if(object.has("txEntregaType")){

            // The delivery fee type is identified by the objectId of its Parse record
            if(object.getParseObject("txEntregaType").getObjectId().equals(TipoDelivery.ALL.getId())){
                this.TIPODELIVERY = TipoDelivery.ALL;
            }else if (object.getParseObject("txEntregaType").getObjectId().equals(TipoDelivery.POLIGONO.getId())) {
                this.TIPODELIVERY = TipoDelivery.POLIGONO;
            }else if (object.getParseObject("txEntregaType").getObjectId().equals(TipoDelivery.CEP.getId())) {
                this.TIPODELIVERY = TipoDelivery.CEP;
            }else{
                this.TIPODELIVERY = TipoDelivery.BAIRRO;
            }
        }
        this.canBuyPayingOutsideApp = object.getBoolean("canBuyPayingOutsideApp");
        this.canBuyPayingOnApp = object.getBoolean("canBuyPayingOnApp");
        this.isTimeConfigured = object.getBoolean("isTimeConfigured");
        this.showOnlyCategoryOnMenu = object.getBoolean("showOnlyCategoryOnMenu");
        this.tempoMedioTakeout = object.getInt("tempoMedidoTakeout");
        this.sendReturnOnTakeout = object.getBoolean("sendReturnOnTakeout");
        this.closed = object.getBoolean("isClosed");

        // With no "flavorSumType", tipoSomaSabor stays null. When present, the record whose
        // objectId is MEDIA's id selects MEDIA and every other record selects MAISCARO.
        if (object.containsKey("flavorSumType")) {
            ParseObject parseTipoSomaSabor = object.getParseObject("flavorSumType");

            if (parseTipoSomaSabor.getObjectId().equals(TipoSomaSabor.MEDIA.getId())) {
                this.tipoSomaSabor = TipoSomaSabor.MEDIA;
            } else {
                this.tipoSomaSabor = TipoSomaSabor.MAISCARO;
            }
        }

        if (object.has("geoPoint")) {
            ParseGeoPoint geopoint = object.getParseGeoPoint("geoPoint");
            this.latitude = geopoint.getLatitude();
            this.longitude = geopoint.getLongitude();
        }

        // Without this key shouldChargeService keeps false; likewise serviceTxValue below keeps
        // 0.0 when its key is absent.
        if (object.has("shouldChargeSeviceTxForOnSite")) {
            this.shouldChargeService = object.getBoolean("shouldChargeSeviceTxForOnSite");
        }

        if (object.has("serviceTxValue")) {
            this.serviceTxValue = object.getDouble("serviceTxValue");
        }

        // Each branch record goes through this same constructor, so the branches' own filiais keys
        // are parsed as well, to whatever depth the data holds.
        if (object.has("filiais")) {
            List<ParseObject> parseFiliais = object.getList("filiais");
            List<Empresa> filiaisAux = new ArrayList<>();

            // An empty list skips the assignment, so filiais stays null rather than becoming an
            // empty list; callers must handle null in both cases.
            if (parseFiliais.size() > 0) {
                for (int i = 0; i < parseFiliais.size(); ++i) {
                    Empresa filial = new Empresa(parseFiliais.get(i));
                    filiaisAux.add(filial);
                }

                this.filiais = filiaisAux;
            }
        }

        // These four keys are read with no presence check, unlike the guarded strings above.
        this.siteUrl = object.getString("siteUrl");
        this.customCardapioTitle = object.getString("customCardapioTitle");
        // The record key is hasCustomCardapioTitle; it pairs with customCardapioTitle read on the
        // line above.
        this.customCardapio = object.getBoolean("hasCustomCardapioTitle");
        this.usePolygon = object.getBoolean("usePolygon");
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public Integer getGmt() {
        return gmt;
    }

    public void setGmt(Integer gmt) {
        this.gmt = gmt;
    }

    public String getRazaosocial() {
        return razaosocial;
    }

    public void setRazaosocial(String razaosocial) {
        this.razaosocial = razaosocial;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getHorario() {
        return horario;
    }

    public void setHorario(String horario) {
        this.horario = horario;
    }

    public boolean isCredito() {
        return credito;
    }

    public void setCredito(boolean credito) {
        this.credito = credito;
    }

    public boolean isDebito() {
        return debito;
    }

    public void setDebito(boolean debito) {
        this.debito = debito;
    }

    public boolean isDinheiro() {
        return dinheiro;
    }

    public void setDinheiro(boolean dinheiro) {
        this.dinheiro = dinheiro;
    }

    public boolean isCheque() {
        return cheque;
    }

    public void setCheque(boolean cheque) {
        this.cheque = cheque;
    }

    public String getTelefonePrimario() {
        return telefonePrimario;
    }

    public void setTelefonePrimario(String telefonePrimario) {
        this.telefonePrimario = telefonePrimario;
    }

    public String getTelefoneSecundario() {
        return telefoneSecundario;
    }

    public void setTelefoneSecundario(String telefoneSecundario) {
        this.telefoneSecundario = telefoneSecundario;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public boolean isFotoCardapio() {
        return fotoCardapio;
    }

    public void setFotoCardapio(boolean fotoCardapio) {
        this.fotoCardapio = fotoCardapio;
    }

    public String getTextoEmpresa() {
        return textoEmpresa;
    }

    public void setTextoEmpresa(String textoEmpresa) {
        this.textoEmpresa = textoEmpresa;
    }

    public String getMercadoPagoPublicKey() {
        return mercadoPagoPublicKey;
    }

    public void setMercadoPagoPublicKey(String mercadoPagoPublicKey) {
        this.mercadoPagoPublicKey = mercadoPagoPublicKey;
    }

    public String getMercadoPagoAccessKey() {
        return mercadoPagoAccessKey;
    }

    public void setMercadoPagoAccessKey(String mercadoPagoAccessKey) {
        this.mercadoPagoAccessKey = mercadoPagoAccessKey;
    }

    public boolean isHasReserva() {
        return hasReserva;
    }

    public void setHasReserva(boolean hasReserva) {
        this.hasReserva = hasReserva;
    }

    public boolean isHasFidelidade() {
        return hasFidelidade;
    }

    public void setHasFidelidade(boolean hasFidelidade) {
        this.hasFidelidade = hasFidelidade;
    }

    public boolean isHasInstagram() {
        return hasInstagram;
    }

    public void setHasInstagram(boolean hasInstagram) {
        this.hasInstagram = hasInstagram;
    }

    public boolean isHasSale() {
        return hasSale;
    }

    public void setHasSale(boolean hasSale) {
        this.hasSale = hasSale;
    }

    public boolean isHasDelivery() {
        return hasDelivery;
    }

    public void setHasDelivery(boolean hasDelivery) {
        this.hasDelivery = hasDelivery;
    }

    public boolean isHasTakeout() {
        return hasTakeout;
    }

    public void setHasTakeout(boolean hasTakeout) {
        this.hasTakeout = hasTakeout;
    }

    public int getTempoMedioEntrega() {
        return tempoMedioEntrega;
    }

    public void setTempoMedioEntrega(int tempoMedioEntrega) {
        this.tempoMedioEntrega = tempoMedioEntrega;
    }

    public String getEmailContato() {
        return emailContato;
    }

    public void setEmailContato(String emailContato) {
        this.emailContato = emailContato;
    }

    public TipoDelivery getTIPODELIVERY() {
        return TIPODELIVERY;
    }

    public void setTIPODELIVERY(TipoDelivery TIPODELIVERY) {
        this.TIPODELIVERY = TIPODELIVERY;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getValorTaxaEntrega() {
        return valorTaxaEntrega;
    }

    public void setValorTaxaEntrega(double valorTaxaEntrega) {
        this.valorTaxaEntrega = valorTaxaEntrega;
    }

    public boolean isCanBuyPayingOutsideApp() {
        return canBuyPayingOutsideApp;
    }

    public void setCanBuyPayingOutsideApp(boolean canBuyPayingOutsideApp) {
        this.canBuyPayingOutsideApp = canBuyPayingOutsideApp;
    }

    public boolean isCanBuyPayingOnApp() {
        return canBuyPayingOnApp;
    }

    public void setCanBuyPayingOnApp(boolean canBuyPayingOnApp) {
        this.canBuyPayingOnApp = canBuyPayingOnApp;
    }

    public boolean isTimeConfigured() {
        return isTimeConfigured;
    }

    /**
     * Writes the same field as setTimeConfigured below; both setters have the same effect.
     */
    public void setIsTimeConfigured(boolean isTimeConfigured) {
        this.isTimeConfigured = isTimeConfigured;
    }

    public boolean isShowOnlyCategoryOnMenu() {
        return showOnlyCategoryOnMenu;
    }

    public void setShowOnlyCategoryOnMenu(boolean showOnlyCategoryOnMenu) {
        this.showOnlyCategoryOnMenu = showOnlyCategoryOnMenu;
    }

    public int getTempoMedioTakeout() {
        return tempoMedioTakeout;
    }

    public void setTempoMedioTakeout(int tempoMedioTakeout) {
        this.tempoMedioTakeout = tempoMedioTakeout;
    }

    public boolean isSendReturnOnTakeout() {
        return sendReturnOnTakeout;
    }

    public void setSendReturnOnTakeout(boolean sendReturnOnTakeout) {
        this.sendReturnOnTakeout = sendReturnOnTakeout;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Same effect as setIsTimeConfigured; both write isTimeConfigured.
     */
    public void setTimeConfigured(boolean timeConfigured) {
        isTimeConfigured = timeConfigured;
    }

    public TipoSomaSabor getTipoSomaSabor() {
        return tipoSomaSabor;
    }

    public void setTipoSomaSabor(TipoSomaSabor tipoSomaSabor) {
        this.tipoSomaSabor = tipoSomaSabor;
    }

    public boolean isHasOnSite() {
        return hasOnSite;
    }

    public void setHasOnSite(boolean hasOnSite) {
        this.hasOnSite = hasOnSite;
    }

    public boolean isShouldChargeService() {
        return shouldChargeService;
    }

    public void setShouldChargeService(boolean shouldChargeService) {
        this.shouldChargeService = shouldChargeService;
    }

    public double getServiceTxValue() {
        return serviceTxValue;
    }

    public void setServiceTxValue(double serviceTxValue) {
        this.serviceTxValue = serviceTxValue;
    }

    public List<Empresa> getFiliais() {
        return filiais;
    }

    /**
     * Stores the caller's list by reference, without copying it.
     */
    public void setFiliais(List<Empresa> filiais) {
        this.filiais = filiais;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    public void setSelecionado(boolean selecionado) {
        this.selecionado = selecionado;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public boolean isUsePolygon() {
        return usePolygon;
    }

    public void setUsePolygon(boolean usePolygon) {
        this.usePolygon = usePolygon;
    }

    /**
     * Writes the objectId and the full Gson JSON of this object into the private empresainfo
     * preferences. apply updates the in-memory values at once and writes to disk in the
     * background, so a later getInstance in the same process sees the new values. Saving again
     * overwrites both keys, so only one company is kept at a time.
     */
    public void saveInstance() {
        Gson gson = new Gson();

        SharedPreferences prefs = JustRestaurant.getAppContext().getSharedPreferences("empresainfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Gson walks every instance field, including the nested filiais, so the stored string also
        // carries all branches.
        String json = gson.toJson(this);
        // The objectId is kept under its own key so getInstance can tell whether anything was
        // saved before it parses any JSON.
        editor.putString("objectId", objectId);
        editor.putString("empresa", json);
        editor.apply();
    }

    /**
     * Each call decodes a new object from the saved JSON, so changes to the result are not stored
     * until saveInstance is called on it. Returns null when no objectId has been saved.
     */
    public static Empresa getInstance() {
        // Only holds the saved objectId for the check below; the object returned comes from the
        // JSON instead.
        Empresa empresa = new Empresa();

        SharedPreferences prefs = JustRestaurant.getAppContext().getSharedPreferences("empresainfo", Context.MODE_PRIVATE);
        empresa.objectId = prefs.getString("objectId", null);

        Gson gson = new Gson();
        String json = "";
        Empresa ret = null;
        if (empresa.objectId != null) {
            json = prefs.getString("empresa", null);
            // If an objectId exists but the empresa string does not, Gson receives null and
            // returns null, so the caller still gets null.
            ret = gson.fromJson(json, Empresa.class);
        }
        return ret;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    /**
     * Decodes the JSON into a temporary object and copies each field across, because a constructor
     * cannot swap itself for the decoded instance. When the string is missing and Gson yields
     * null, every field keeps its default.
     */
    protected Empresa(Parcel in) {
        Gson gson = new Gson();
        Empresa aux = gson.fromJson(in.readString(), Empresa.class);

        if (aux != null) {
            this.objectId = aux.getObjectId();
            this.cnpj = aux.getCnpj();
            this.cpf = aux.getCpf();
            this.razaosocial = aux.getRazaosocial();
            this.descricao = aux.getDescricao();
            this.textoEmpresa = aux.getTextoEmpresa();
            this.horario = aux.getHorario();
            this.imagem = aux.getImagem();
            this.credito = aux.isCredito();
            this.debito = aux.isDebito();
            this.dinheiro = aux.isDinheiro();
            this.cheque = aux.isCheque();
            this.telefonePrimario = aux.getTelefonePrimario();
            this.telefoneSecundario = aux.getTelefoneSecundario();
            this.endereco = aux.getEndereco();
            this.instagram = aux.getInstagram();
            this.fotoCardapio = aux.isFotoCardapio();
            this.mercadoPagoPublicKey = aux.getMercadoPagoPublicKey();
            this.mercadoPagoAccessKey = aux.getMercadoPagoAccessKey();
            this.hasReserva = aux.isHasReserva();
            this.hasFidelidade = aux.isHasFidelidade();
            this.hasInstagram = aux.isHasInstagram();
            this.hasSale = aux.isHasSale();
            this.hasDelivery = aux.isHasDelivery();
            this.hasTakeout = aux.isHasTakeout();
            this.hasOnSite = aux.isHasOnSite();
            this.tempoMedioEntrega = aux.getTempoMedioEntrega();
            this.emailContato = aux.getEmailContato();
            this.valorTaxaEntrega = aux.getValorTaxaEntrega();
            this.canBuyPayingOutsideApp = aux.isCanBuyPayingOutsideApp();
            this.canBuyPayingOnApp = aux.isCanBuyPayingOnApp();
            this.isTimeConfigured = aux.isTimeConfigured();
            this.showOnlyCategoryOnMenu = aux.isShowOnlyCategoryOnMenu();
            this.tempoMedioTakeout=aux.getTempoMedioTakeout();
            this.sendReturnOnTakeout = aux.isSendReturnOnTakeout();
            this.closed = aux.isClosed();
            this.latitude = aux.getLatitude();
            this.longitude = aux.getLongitude();
            this.shouldChargeService = aux.isShouldChargeService();
            this.serviceTxValue = aux.getServiceTxValue();
            // The decoded object's branch list is taken over as is rather than copied; its
            // branches were rebuilt by Gson from the same string.
            this.filiais = aux.getFiliais();
            this.selecionado = aux.isSelecionado();
            this.siteUrl = aux.getSiteUrl();
            this.customCardapioTitle = aux.getCustomCardapioTitle();
            this.customCardapio = aux.isCustomCardapio();
            this.usePolygon = aux.isUsePolygon();
            this.gmt = aux.getGmt();
            this.TIPODELIVERY = aux.getTIPODELIVERY();
            this.tipoSomaSabor = aux.getTipoSomaSabor();
        }
    }

    /**
     * Android looks up this static field to rebuild Empresa from a Parcel and to allocate arrays
     * of it; being static, it is not part of the Gson JSON.
     */
    public static final Parcelable.Creator<Empresa> CREATOR = new Parcelable.Creator<Empresa>() {
        @Override
        public Empresa createFromParcel(Parcel in) {
            return new Empresa(in);
        }

        @Override
        public Empresa[] newArray(int size) {
            return new Empresa[size];
        }
    };
}
