// Local stand-in for the restaurant's back-office data: creates every class the app uses with all its
// fields, then purges and re-creates the seed records (fixed objectIds) over REST with the master key.
const zlib = require('zlib');

const URL = 'http://localhost:1337/parse';
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://calmenia@127.0.0.1:5433/calmenia';
const HEADERS = { 'X-Parse-Application-Id': 'calmenia', 'X-Parse-Master-Key': 'calmenia-master-key' };
const MAIN = 'Cz8mHb2Rst';
const FILIAL = 'Fl1alCentr';

const S = { type: 'String' }, N = { type: 'Number' }, B = { type: 'Boolean' }, D = { type: 'Date' };
const F = { type: 'File' }, G = { type: 'GeoPoint' }, A = { type: 'Array' };
const P = targetClass => ({ type: 'Pointer', targetClass });
const byKeys = (type, keys) => Object.fromEntries(keys.split(' ').map(k => [k, type]));
const catalogo = { company: P('Company'), active: B };

/** Every class the app reads or writes, with all its fields. */
const SCHEMA = {
    Company: Object.assign(byKeys(S, 'cnpj cpf razaosocial description companyText openHours telefonePrimario '
        + 'telefoneSecundario enderecoString instagram mercadoPagoPublicKey mercadoPagoAccessKey emailContato siteUrl '
        + 'customCardapioTitle'), byKeys(B, 'acceptCreditCard acceptDebitCard acceptCash acceptCheck cardapioPhoto '
        + 'hasReserva hasFidelidade hasInstagram hasSale hasDelivery hasTakeout hasOnSite canBuyPayingOutsideApp '
        + 'canBuyPayingOnApp isTimeConfigured isClosed showOnlyCategoryOnMenu sendReturnOnTakeout '
        + 'shouldChargeSeviceTxForOnSite hasCustomCardapioTitle usePolygon'),
        byKeys(N, 'gmt tempoMedioEntrega tempoMedidoTakeout vlTxEntregaFixo serviceTxValue'), {
        iphoneImage: F, txEntregaType: P('TxEntregaType'), flavorSumType: P('FlavorSumType'), geoPoint: G,
        filiais: A, matriz: P('Company'),
    }),
    _User: Object.assign(byKeys(S, 'nome sobrenome phone cpf emailJustRestaurant idMercadoPago'),
        { company: P('Company'), image: F }),
    _Installation: { userId: S },
    ProductType: Object.assign(byKeys(S, 'description name nome'), catalogo, { order: N }),
    ProductCategory: Object.assign(byKeys(S, 'description name nome'), catalogo, {
        android: F, productType: P('ProductType'), configAdicionais: A, isVinho: B, visible: B, order: N,
    }),
    Product: Object.assign(byKeys(S, 'name description'), catalogo,
        byKeys(N, 'value originalValue ratingAverage order'), {
        productCategory: P('ProductCategory'), productType: P('ProductType'), android: F,
        hasVariationPrice: B, featured: B, variations: A, configAdicionais: A, regiao: P('Regiao'),
    }),
    ConfigAdicionais: Object.assign({}, catalogo, {
        nome: S, isMandatory: B, qtd: N, order: N, categoriafonte: P('ProductCategory'),
        categoryFreeTextSource: P('CategoryFreeText'), FreeTextShouldComeSelected: B,
        compositionSource: P('ProductCategory'), flavorSourceType: S, flavoursSource: P('ProductCategory'),
        flavoursSourceProductType: P('ProductType'),
    }),
    CategoryFreeText: Object.assign({ name: S, freeTextItens: A }, catalogo),
    FreeTextItem: Object.assign(byKeys(S, 'name nome'), catalogo, { categoryFreeText: P('CategoryFreeText') }),
    ProductVariation: Object.assign({ name: S, variationTemplate: P('VariationTemplate'), variations: A }, catalogo),
    VariationTemplate: Object.assign(byKeys(S, 'name nome'), catalogo),
    VariationPriceItem: Object.assign({ value: N, variation: P('Variation') }, catalogo),
    Variation: Object.assign(byKeys(S, 'name nome'), catalogo),
    Regiao: Object.assign(byKeys(S, 'name nome description'), catalogo),
    Pedido: Object.assign(byKeys(S, 'OS obs'), byKeys(B, 'active isChild pago'),
        byKeys(N, 'total trocopara vlTxEntrega vlTxServico'), {
        matriz: P('Company'), company: P('Company'), user: P('_User'), status: P('PedidoStatus'),
        tipo: P('PedidoType'), formaPagamentoTipo: P('PedidoFormaPagamentoTipo'),
        formaPagamento: P('FormaPagamento'), enderecoEntrega: P('AddressUser'), comanda: P('Comanda'),
        returnedFields: A, pedidoItens: A,
    }),
    PedidoItem: Object.assign(byKeys(A, 'adicionais freeText composition Flavors'), byKeys(N, 'qtd vlTotal vlUnitario'), {
        produto: P('Product'), productVariation: P('ProductVariation'), variacaoItem: P('VariationPriceItem'),
        variationPriceItem: P('VariationPriceItem'), active: B, obs: S, pedido: P('Pedido'),
    }),
    PedidoItemFreeText: { categoryFreeText: P('CategoryFreeText'), lstPicks: A, company: P('Company') },
    PedidoItemComposition: { configComplemento: P('ConfigAdicionais'), lstPicks: A, company: P('Company') },
    PedidoStatus: Object.assign(byKeys(S, 'name nome description'), { icon: F }),
    PedidoType: { name: S },
    PedidoFormaPagamentoTipo: { name: S },
    FormaPagamento: { name: S },
    PedidoReturnedField: { returnedField: P('ReturnedField'), value: S },
    ReturnedField: byKeys(S, 'name nome'),
    CompanyHorario: {
        company: P('Company'), companyHorarioType: P('CompanyHorarioType'), diaSemana: N, horaInicio: S, horaFim: S,
    },
    CompanyHorarioType: { name: S },
    TxEntregaType: { name: S },
    FlavorSumType: { name: S },
    Comanda: {
        nome: S, dtAbertura: D, mesa: S, company: P('Company'), user: P('_User'), active: B, dtFechamento: D,
        fechada: B, pago: B, matriz: P('Company'), pedidoPai: P('Pedido'),
    },
    CreditCards: Object.assign(byKeys(S, 'payment_method_id token ultimosnumeros idMercadoPago'), {
        company: P('Company'), ativo: B, user: P('_User'), bypassAfterSave: B,
    }),
    PagamentoOnline: {
        company: P('Company'), creditCard: P('CreditCards'), parcelas: S, payment_method_id: S,
        pedido: P('Pedido'), user: P('_User'),
    },
    AddressUser: Object.assign(byKeys(S, 'titulo endereco numero complemento bairro cidade estado cep pontoReferencia'), {
        company: P('Company'), user: P('_User'), ativo: B, addressValueStore: P('AddressValueStore'),
    }),
    AddressValueStore: { value: N, store: P('Company') },
    DeliveryData: { company: P('Company'), bairroLowerCase: S, loja: A, valor: N },
    FavoriteProductUser: { company: P('Company'), product: P('Product'), user: P('_User') },
    ProductRating: { product: P('Product'), user: P('_User'), company: P('Company'), rating: N },
    AssuntoFeedback: { nome: S },
    PFFeedback: { assunto: S, msg: S, data: D, company: P('Company'), user: P('_User') },
    Booking: Object.assign(byKeys(S, 'clientName email telefone observacoes'), {
        client: P('_User'), company: P('Company'), date: D, numeroLugares: N, confirmed: B, canceled: B,
    }),
};

/** Classes whose rows all come from this seed (purged on every run). */
const SEEDED = ['Company', 'ProductType', 'ProductCategory', 'Product', 'ConfigAdicionais', 'CategoryFreeText',
    'FreeTextItem', 'ProductVariation', 'VariationTemplate', 'VariationPriceItem', 'Variation', 'PedidoStatus',
    'PedidoType', 'PedidoFormaPagamentoTipo', 'FormaPagamento', 'CompanyHorarioType', 'TxEntregaType',
    'FlavorSumType', 'AssuntoFeedback', 'DeliveryData'];

async function rest(method, path, body, contentType) {
    const res = await fetch(URL + path, {
        method,
        headers: Object.assign({ 'Content-Type': contentType || 'application/json' }, HEADERS),
        body: body === undefined ? undefined : (contentType ? body : JSON.stringify(body)),
    });
    const json = await res.json();
    // "Object not found" answers null; other errors stop the seed.
    if (!res.ok && json.code !== 101) {
        throw new Error(method + ' ' + path + ': ' + JSON.stringify(json));
    }
    return res.ok ? json : null;
}

/** A solid-colour 32x32 PNG. */
function png(r, g, b) {
    const chunk = (type, data) => {
        const len = Buffer.alloc(4);
        len.writeUInt32BE(data.length);
        const crc = Buffer.alloc(4);
        crc.writeUInt32BE(zlib.crc32(Buffer.concat([Buffer.from(type), data])));
        return Buffer.concat([len, Buffer.from(type), data, crc]);
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(32, 0);
    ihdr.writeUInt32BE(32, 4);
    ihdr.set([8, 2, 0, 0, 0], 8);
    const linha = Buffer.from([0].concat(new Array(32).fill([r, g, b]).flat()));
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(new Array(32).fill(linha)))), chunk('IEND', Buffer.alloc(0))]);
}

async function upload(name, r, g, b) {
    const file = await rest('POST', '/files/' + name, png(r, g, b), 'image/png');
    return { __type: 'File', name: file.name };
}

const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const company = ptr('Company', MAIN);

async function main() {
    const existentes = (await rest('GET', '/schemas')).results;
    for (const [className, fields] of Object.entries(SCHEMA)) {
        const atual = existentes.find(c => c.className === className);
        if (!atual) {
            await rest('POST', '/schemas/' + className, { className, fields });
        } else {
            const novos = Object.fromEntries(Object.entries(fields).filter(([k]) => !atual.fields[k]));
            if (Object.keys(novos).length > 0) {
                await rest('PUT', '/schemas/' + className, { className, fields: novos });
            }
        }
    }
    for (const className of SEEDED) {
        await rest('DELETE', '/purge/' + className);
    }

    const icone = await upload('status.png', 46, 160, 67);
    const logo = await upload('logo.png', 200, 40, 40);
    const foto = await upload('produto.png', 240, 150, 30);

    const empresa = {
        cnpj: '12345678000190', razaosocial: 'Hamburgueria Demo', description: 'Burgers artesanais',
        companyText: 'Burgers artesanais', openHours: 'Ter–Dom 18h–23h', telefonePrimario: '1130000000',
        telefoneSecundario: '11999990000', enderecoString: 'Av. Paulista 1000, Bela Vista',
        instagram: 'http://localhost:1337/instagram', siteUrl: 'http://localhost:1337/instagram',
        emailContato: 'contato@example.com', mercadoPagoPublicKey: 'TEST-local-public-key',
        mercadoPagoAccessKey: 'TEST-local-access-key', gmt: -3, iphoneImage: logo,
        geoPoint: { __type: 'GeoPoint', latitude: -23.5614, longitude: -46.6559 }, cardapioPhoto: true,
        hasSale: true, hasDelivery: true, hasTakeout: true, hasOnSite: true, hasReserva: true, hasInstagram: true,
        hasFidelidade: false, hasCustomCardapioTitle: false, showOnlyCategoryOnMenu: false, isClosed: false,
        isTimeConfigured: false, canBuyPayingOnApp: true, canBuyPayingOutsideApp: true, acceptCreditCard: true,
        acceptDebitCard: true, acceptCash: true, acceptCheck: false, tempoMedioEntrega: 45, tempoMedidoTakeout: 20,
        txEntregaType: ptr('TxEntregaType', 'IcIHNP1pok'), vlTxEntregaFixo: 5, usePolygon: false,
        flavorSumType: ptr('FlavorSumType', 'VnbNRPMLxN'), serviceTxValue: 10, shouldChargeSeviceTxForOnSite: true,
        sendReturnOnTakeout: false,
    };
    const named = (className, names) => Object.entries(names).map(([objectId, name]) => [className, { objectId, name }]);
    const label = (className, objectId, text, extra) =>
        [className, Object.assign({ objectId, name: text, nome: text, description: text }, extra)];
    const cat = (className, objectId, fields) => [className, Object.assign({ objectId, company, active: true }, fields)];
    const rows = [
        ...named('PedidoType', { '3HJz9AtH4N': 'No local', BCIrAE5B3B: 'Delivery', Ov5zPTHLMc: 'Retirada' }),
        label('PedidoStatus', 'gu7dFA18Pu', 'Aguardando confirmação', { icon: icone }),
        label('PedidoStatus', 'st_prep', 'Em preparo', { icon: icone }),
        label('PedidoStatus', 'st_out', 'Saiu para entrega', { icon: icone }),
        label('PedidoStatus', 'st_done', 'Entregue', { icon: icone }),
        ...named('PedidoFormaPagamentoTipo', { Pg4zMMZuDs: 'Pagar no app', '0O6n12RZnw': 'Pagar na entrega' }),
        ...named('FormaPagamento', { g0VZ0Tm4CY: 'Cheque', K7F1nxPeLE: 'Dinheiro', DxX7OSnc8h: 'Débito', Y33cJlFgVs: 'Crédito' }),
        ...named('CompanyHorarioType', { kd1hi2aFMP: 'Local-Retirada', em5ZTcOHIU: 'Delivery' }),
        ...named('TxEntregaType', { OPUJ0CjTMF: 'ALL', svCtuIWU4t: 'POLIGONO', gZghvfej7u: 'CEP', IcIHNP1pok: 'BAIRRO' }),
        ...named('FlavorSumType', { VnbNRPMLxN: 'VnbNRPMLxN', B0soeJMELL: 'B0soeJMELL' }),
        ['AssuntoFeedback', { objectId: 'af1', nome: 'Elogio' }],
        ['AssuntoFeedback', { objectId: 'af2', nome: 'Reclamação' }],
        ['AssuntoFeedback', { objectId: 'af3', nome: 'Sugestão' }],

        ['Company', Object.assign({ objectId: FILIAL }, empresa, {
            razaosocial: 'Hamburgueria Demo - Centro', description: 'Unidade Centro', companyText: 'Unidade Centro',
            enderecoString: 'Praça da Sé 100, Sé', telefonePrimario: '1130000001', hasReserva: false,
            hasInstagram: false, geoPoint: { __type: 'GeoPoint', latitude: -23.5503, longitude: -46.6339 },
            matriz: company,
        })],
        ['Company', Object.assign({ objectId: MAIN }, empresa, { filiais: [ptr('Company', FILIAL)] })],
        ['DeliveryData', { objectId: 'dd_belavista', company, bairroLowerCase: 'bela vista', valor: 5.0, loja: [company] }],

        label('ProductType', 'pt_food', 'Lanches', { company, active: true, order: 1 }),
        label('ProductType', 'pt_drink', 'Bebidas', { company, active: true, order: 2 }),
        cat('CategoryFreeText', 'cft_ponto', {
            name: 'Ponto da carne', freeTextItens: ['fti_mal', 'fti_ao', 'fti_bem'].map(id => ptr('FreeTextItem', id)),
        }),
        ...[['fti_mal', 'Mal passado'], ['fti_ao', 'Ao ponto'], ['fti_bem', 'Bem passado']].map(([id, nome]) =>
            cat('FreeTextItem', id, { name: nome, nome, categoryFreeText: ptr('CategoryFreeText', 'cft_ponto') })),
        cat('ConfigAdicionais', 'ca_add', {
            nome: 'Adicionais', isMandatory: false, qtd: 0, order: 1, categoriafonte: ptr('ProductCategory', 'pc_add'),
        }),
        cat('ConfigAdicionais', 'ca_ponto', {
            nome: 'Ponto da carne', isMandatory: true, qtd: 1, order: 2,
            categoryFreeTextSource: ptr('CategoryFreeText', 'cft_ponto'), FreeTextShouldComeSelected: false,
        }),
        cat('ConfigAdicionais', 'ca_bebida', {
            nome: 'Escolha a bebida', isMandatory: false, qtd: 1, order: 3,
            compositionSource: ptr('ProductCategory', 'pc_drink'),
        }),
        cat('ConfigAdicionais', 'ca_sabores', {
            nome: 'Escolha 2 sabores', isMandatory: true, qtd: 2, order: 1, flavorSourceType: 'KCategory',
            flavoursSource: ptr('ProductCategory', 'pc_sabores'),
        }),
        cat('ProductCategory', 'pc_burger', {
            description: 'Hambúrgueres', productType: ptr('ProductType', 'pt_food'), order: 1, visible: true,
            isVinho: false, configAdicionais: [ptr('ConfigAdicionais', 'ca_add'), ptr('ConfigAdicionais', 'ca_ponto')],
        }),
        cat('ProductCategory', 'pc_sides', {
            description: 'Porções', productType: ptr('ProductType', 'pt_food'), order: 2, visible: true, isVinho: false,
        }),
        cat('ProductCategory', 'pc_pizza', {
            description: 'Pizzas', productType: ptr('ProductType', 'pt_food'), order: 3, visible: true, isVinho: false,
        }),
        cat('ProductCategory', 'pc_drink', {
            description: 'Bebidas', productType: ptr('ProductType', 'pt_drink'), order: 1, visible: true, isVinho: false,
        }),
        cat('ProductCategory', 'pc_add', { description: 'Adicionais', order: 9, visible: false, isVinho: false }),
        cat('ProductCategory', 'pc_sabores', { description: 'Sabores de pizza', order: 9, visible: false, isVinho: false }),
        ['VariationTemplate', { objectId: 'vt_tam', name: 'Tamanho', nome: 'Tamanho', company, active: true }],
        ['Variation', { objectId: 'var_p', name: 'Pequena', nome: 'Pequena', company, active: true }],
        ['Variation', { objectId: 'var_g', name: 'Grande', nome: 'Grande', company, active: true }],
        cat('VariationPriceItem', 'vpi_p', { value: 15, variation: ptr('Variation', 'var_p') }),
        cat('VariationPriceItem', 'vpi_g', { value: 22, variation: ptr('Variation', 'var_g') }),
        cat('ProductVariation', 'pv_tam', {
            name: 'Tamanho', variationTemplate: ptr('VariationTemplate', 'vt_tam'),
            variations: [ptr('VariationPriceItem', 'vpi_p'), ptr('VariationPriceItem', 'vpi_g')],
        }),
    ];
    const produto = (objectId, categoria, order, name, value, fields) => cat('Product', objectId, Object.assign({
        name, value, description: name, productCategory: ptr('ProductCategory', categoria), order, android: foto,
        ratingAverage: 4, featured: false, hasVariationPrice: false,
    }, fields));
    rows.push(
        produto('p_xburger', 'pc_burger', 1, 'X-Burger', 25.9, {
            description: 'Pão, hambúrguer 180 g, queijo e salada', ratingAverage: 4.5,
        }),
        produto('p_xbacon', 'pc_burger', 2, 'X-Bacon', 29.9, {
            description: 'Pão, hambúrguer 180 g, queijo e bacon', originalValue: 34.9, featured: true,
            configAdicionais: [ptr('ConfigAdicionais', 'ca_bebida')],
        }),
        produto('p_fritas', 'pc_sides', 1, 'Batata frita', 15, {
            hasVariationPrice: true, variations: [ptr('ProductVariation', 'pv_tam')], ratingAverage: 3.5,
        }),
        produto('p_meia', 'pc_pizza', 1, 'Pizza meio a meio', 38, {
            description: 'Escolha 2 sabores', configAdicionais: [ptr('ConfigAdicionais', 'ca_sabores')],
        }),
        produto('p_calabresa', 'pc_sabores', 1, 'Calabresa', 40),
        produto('p_margherita', 'pc_sabores', 2, 'Margherita', 38),
        produto('p_coca', 'pc_drink', 1, 'Refrigerante lata', 6),
        produto('p_suco', 'pc_drink', 2, 'Suco natural', 9),
        produto('p_bacon', 'pc_add', 1, 'Bacon extra', 4),
        produto('p_cheddar', 'pc_add', 2, 'Cheddar', 3),
    );
    const results = await rest('POST', '/batch', {
        requests: rows.map(([className, body]) => ({ method: 'POST', path: '/parse/classes/' + className, body })),
    });
    const erros = results.filter(r => r.error);
    if (erros.length > 0) {
        throw new Error('seed: ' + JSON.stringify(erros));
    }

    // Test user (login teste@example.com / teste123) with one address; re-created on every run.
    await rest('DELETE', '/users/usTeste001');
    await rest('POST', '/users', {
        objectId: 'usTeste001', username: MAIN + 'teste@example.com', email: MAIN + 'teste@example.com',
        password: 'teste123', emailJustRestaurant: 'teste@example.com', nome: 'Teste', sobrenome: 'Usuário',
        phone: '11999999999', cpf: '52998224725', company,
    });
    await rest('DELETE', '/classes/AddressUser/adTeste001');
    await rest('POST', '/classes/AddressUser', {
        objectId: 'adTeste001', company, user: ptr('_User', 'usTeste001'), ativo: true, titulo: 'Casa',
        endereco: 'Avenida Paulista', numero: '1000', complemento: '', bairro: 'Bela Vista', cidade: 'São Paulo',
        estado: 'SP', cep: '01310-100', pontoReferencia: '',
    });

    const db = require('pg-promise')()(DATABASE_URI);
    await db.none('ANALYZE');
    await db.$pool.end();
    console.log('seed: ' + Object.keys(SCHEMA).length + ' classes, ' + (rows.length + 2) + ' records');
}

main().catch(e => {
    console.error(e.message || e);
    process.exit(1);
});
