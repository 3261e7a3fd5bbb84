// Local stand-in for the restaurant's backend: Parse Server at /parse plus the restaurant's own REST
// endpoints (billing, card link, address check) and the public CEP service, all on port 1337.
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const ceps = require('./ceps.json');

const PORT = 1337;
const SERVER_URL = 'http://localhost:' + PORT + '/parse';
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://calmenia@127.0.0.1:5433/calmenia';

// Uploaded files go to .data/files (the files adapter writes under ./files of the working folder).
fs.mkdirSync(path.join(__dirname, '.data'), { recursive: true });
process.chdir(path.join(__dirname, '.data'));

/** Push adapter that delivers nothing: each push is written to the log so it can be checked. */
const pushAdapter = {
    getValidPushTypes: () => ['android', 'ios'],
    send(body, installations) {
        console.log('PUSH ' + JSON.stringify({ data: body.data, to: installations.map(i => i.userId) }));
        return Promise.resolve([]);
    },
};

const server = new ParseServer({
    appId: 'calmenia',
    masterKey: 'calmenia-master-key',
    clientKey: 'calmenia-client-key',
    databaseURI: DATABASE_URI,
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    fileUpload: { enableForPublic: true },
    allowCustomObjectId: true,
    push: { adapter: pushAdapter },
});

/** Params of a stand-in route, from the query string, a JSON body or a form body. */
function params(req) {
    return Object.assign({}, req.query, req.body || {});
}

/** Normalises a city name for comparisons: no accents, lower case. */
function semAcento(s) {
    return String(s || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '').trim().toLowerCase();
}

const app = express();
const body = [express.json(), express.urlencoded({ extended: false })];

// R1/R2 billing stand-in: a payment is never approved here.
app.post('/api/mp/doPayment', body, (req, res) => {
    res.status(402).type('text/plain').send('Pagamento recusado');
});

// R3: links a saved card: its token becomes its Mercado Pago card id, and the user gets a customer id.
app.post('/api/mp/chamarCreditCard', body, async (req, res) => {
    try {
        const card = await new Parse.Query('CreditCards').include('user').get(params(req).id, { useMasterKey: true });
        const user = card.get('user');
        if (user && !user.get('idMercadoPago')) {
            user.set('idMercadoPago', 'cus_' + user.id);
            await user.save(null, { useMasterKey: true });
        }
        card.set('idMercadoPago', card.get('token'));
        await card.save(null, { useMasterKey: true });
        res.status(201).type('text/plain').send('Cartão cadastrado');
    } catch (e) {
        res.status(400).type('text/plain').send('Cartão não encontrado');
    }
});

// R5: checks the address against the CEP table, then creates or updates the user's AddressUser.
app.post('/admin/configuracoes/delivery/addressCheck2', body, async (req, res) => {
    const p = params(req);
    const obrigatorios = ['companyId', 'userId', 'endereco', 'numero', 'bairro', 'cidade', 'estado', 'cep'];
    if (obrigatorios.some(k => !p[k])) {
        return res.json({ status: false, message: 'Preencha todos os campos do endereço.' });
    }
    if (!ceps[String(p.cep).replace(/\D/g, '')] && p.force !== 'true') {
        const addressList = Object.values(ceps).filter(c => semAcento(c.cidade) === semAcento(p.cidade))
            .map(c => ({ logradouro: c.logradouro, numero: p.numero, cidade: c.cidade, estado: c.estado }));
        return res.json(addressList.length > 0 ? { status: false, addressList }
            : { status: false, message: 'CEP não encontrado.' });
    }
    try {
        const endereco = p.addressUserId
            ? Parse.Object.extend('AddressUser').createWithoutData(p.addressUserId)
            : new Parse.Object('AddressUser');
        endereco.set({
            company: Parse.Object.extend('Company').createWithoutData(p.companyId),
            user: Parse.User.createWithoutData(p.userId),
            ativo: true,
            titulo: p.titulo || '',
            endereco: p.endereco,
            numero: p.numero,
            complemento: p.complemento || '',
            bairro: p.bairro,
            cidade: p.cidade,
            estado: p.estado,
            cep: p.cep,
            pontoReferencia: p.pontoReferencia || '',
        });
        await endereco.save(null, { useMasterKey: true });
        res.json({ status: true });
    } catch (e) {
        res.json({ status: false, message: 'Não foi possível salvar o endereço.' });
    }
});

// R6: the public CEP service, answered from a small table.
app.get('/v1/cep/:cep', (req, res) => {
    const cep = ceps[String(req.params.cep).replace(/\D/g, '')];
    if (!cep) {
        return res.status(404).json({ error: 'CEP não encontrado' });
    }
    res.json(Object.assign({ cep: req.params.cep.replace(/\D/g, '') }, cep));
});

// Page the app opens for Company.instagram.
app.get('/instagram', (req, res) => res.send('<html><body><h1>Instagram</h1></body></html>'));

server.start().then(() => {
    app.use('/parse', server.app);
    app.listen(PORT, () => console.log('backend on http://localhost:' + PORT));
}).catch(e => {
    console.error(e);
    process.exit(1);
});
