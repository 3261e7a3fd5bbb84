// Local stand-in for the restaurant's Cloud Code: the functions and hooks the app calls or relies on.
const mk = { useMasterKey: true };
const HORA = 3600000;
/** Hours used for bookings when the company has no CompanyHorario rows for that weekday. */
const FAIXA_PADRAO = ['18:00', '22:00'];
/** Largest party a single booking may have. */
const LUGARES_MAX = 20;

/** A pointer to an existing record. */
function ptr(className, id) {
    return className === '_User' ? Parse.User.createWithoutData(id) : Parse.Object.extend(className).createWithoutData(id);
}

/** Minutes since midnight of an "HH:mm" string. */
function minutos(hhmm) {
    const partes = String(hhmm).split(':');
    return Number(partes[0]) * 60 + Number(partes[1] || 0);
}

/**
 * Free booking slots (Dates, every 30 minutes) of the calendar day y/m/d in the company's time zone
 * (Company.gmt hours), minus the slots that already have a booking that is not canceled.
 */
async function horariosLivres(company, y, m, d) {
    const gmt = company.get('gmt') || 0;
    const inicioDia = Date.UTC(y, m, d) - gmt * HORA;
    const horarios = await new Parse.Query('CompanyHorario')
        .equalTo('company', company)
        .equalTo('companyHorarioType', ptr('CompanyHorarioType', 'kd1hi2aFMP'))
        .equalTo('diaSemana', new Date(Date.UTC(y, m, d)).getUTCDay())
        .find(mk);
    const faixas = horarios.length > 0 ? horarios.map(h => [h.get('horaInicio'), h.get('horaFim')]) : [FAIXA_PADRAO];
    const reservas = await new Parse.Query('Booking')
        .equalTo('company', company)
        .notEqualTo('canceled', true)
        .greaterThanOrEqualTo('date', new Date(inicioDia))
        .lessThan('date', new Date(inicioDia + 24 * HORA))
        .limit(1000)
        .find(mk);
    const ocupados = new Set(reservas.map(r => r.get('date').getTime()));
    const slots = new Set();
    faixas.forEach(([ini, fim]) => {
        for (let t = minutos(ini); t < minutos(fim); t += 30) {
            const slot = inicioDia + t * 60000;
            if (!ocupados.has(slot)) {
                slots.add(slot);
            }
        }
    });
    return Array.from(slots).sort((a, b) => a - b).map(t => new Date(t));
}

/** Answers a pt-BR message for the password reset of the company's user with that e-mail. */
Parse.Cloud.define('resetDeSenha', async ({ params }) => {
    const user = await new Parse.Query(Parse.User)
        .equalTo('emailJustRestaurant', params.email)
        .equalTo('company', ptr('Company', params.company))
        .first(mk);
    if (!user) {
        throw new Parse.Error(Parse.Error.EMAIL_NOT_FOUND, 'Não encontramos uma conta com este e-mail.');
    }
    return 'Enviamos para ' + params.email + ' as instruções para criar uma nova senha.';
});

/** Booking slots of a day; params.data is the local midnight of the chosen day. */
Parse.Cloud.define('getHorariosReservas', async ({ params }) => {
    const company = await new Parse.Query('Company').get(params.company, mk);
    // Noon UTC of the instant falls on the chosen calendar day whatever the device's time zone.
    const dia = new Date(new Date(params.data).getTime() + 12 * HORA);
    return horariosLivres(company, dia.getUTCFullYear(), dia.getUTCMonth(), dia.getUTCDate());
});

/** Creates a Booking if the chosen slot is free and the party fits; code 10 means sent. */
Parse.Cloud.define('fazerReserva', async ({ params }) => {
    const company = await new Parse.Query('Company').get(params.company, mk);
    const data = new Date(params.data);
    const local = new Date(data.getTime() + (company.get('gmt') || 0) * HORA);
    const livres = await horariosLivres(company, local.getUTCFullYear(), local.getUTCMonth(), local.getUTCDate());
    if (!livres.some(s => s.getTime() === data.getTime())) {
        return { code: 20, message: 'Horário indisponível. Escolha outro horário.' };
    }
    const lugares = Number(params.numeroLugares);
    if (!(lugares > 0) || lugares > LUGARES_MAX) {
        return { code: 20, message: 'Não há lugares suficientes para este horário.' };
    }
    const reserva = new Parse.Object('Booking');
    reserva.set({
        company: company,
        client: ptr('_User', params.cliente),
        date: data,
        clientName: params.clientName,
        email: params.email,
        numeroLugares: lugares,
        telefone: params.telefone,
        observacoes: params.observacoes || '',
        confirmed: false,
        canceled: false,
    });
    await reserva.save(null, mk);
    return { code: 10, message: 'Reserva enviada' };
});

/** Closes a tab: builds (or reuses) its parent Pedido from the open child orders. */
Parse.Cloud.define('pagarComanda', async ({ params }) => {
    const comanda = await new Parse.Query('Comanda').include('company').get(params.id, mk);
    const filhos = await new Parse.Query('Pedido')
        .equalTo('comanda', comanda)
        .equalTo('isChild', true)
        .equalTo('active', true)
        .limit(1000)
        .find(mk);
    const itens = filhos.length === 0 ? [] : await new Parse.Query('PedidoItem')
        .containedIn('pedido', filhos)
        .equalTo('active', true)
        .limit(1000)
        .find(mk);
    const soma = key => filhos.reduce((total, f) => total + (f.get(key) || 0), 0);
    const company = comanda.get('company');

    const pai = comanda.get('pedidoPai') || new Parse.Object('Pedido');
    pai.set({
        matriz: company.get('matriz') || company,
        company: company,
        user: comanda.get('user'),
        status: ptr('PedidoStatus', 'gu7dFA18Pu'),
        tipo: ptr('PedidoType', '3HJz9AtH4N'),
        trocopara: Number(params.trocoPara) || 0,
        total: soma('total'),
        vlTxServico: String(params.pagarTaxaServico) === '1' ? soma('vlTxServico') : 0,
        pedidoItens: itens,
        active: true,
        pago: false,
    });
    if (params.formaPagamentoId) {
        pai.set('formaPagamento', ptr('FormaPagamento', params.formaPagamentoId));
    }
    if (params.formaPagagemtoTipoId) {
        pai.set('formaPagamentoTipo', ptr('PedidoFormaPagamentoTipo', params.formaPagagemtoTipoId));
    }
    await pai.save(null, mk);

    // Paid at the cashier the tab closes now; paid in the app it stays open, as no payment is ever accepted here.
    comanda.set('pedidoPai', pai);
    if (params.formaPagagemtoTipoId !== 'Pg4zMMZuDs') {
        comanda.set({ fechada: true, dtFechamento: new Date() });
    }
    await comanda.save(null, mk);
    return true;
});

/** Keeps Pedido.pedidoItens in step with the items saved by the app. */
Parse.Cloud.afterSave('PedidoItem', async ({ object }) => {
    const pedido = object.get('pedido');
    if (pedido) {
        const p = ptr('Pedido', pedido.id);
        p.addUnique('pedidoItens', ptr('PedidoItem', object.id));
        await p.save(null, mk);
    }
});

/** Recomputes Product.ratingAverage from its ratings. */
Parse.Cloud.afterSave('ProductRating', async ({ object }) => {
    const produto = object.get('product');
    if (produto) {
        const notas = await new Parse.Query('ProductRating').equalTo('product', produto).limit(1000).find(mk);
        const p = ptr('Product', produto.id);
        p.set('ratingAverage', notas.reduce((t, n) => t + (n.get('rating') || 0), 0) / notas.length);
        await p.save(null, mk);
    }
});
