/*
 * Runs the menu screen: a navigation drawer with a user header, a tab row and a ViewPager with one
 * product page per category. The path taken at creation depends on the Empresa flags. In
 * category-only mode, buscarCategorias(null, false) fills the pager and the tabs are bound to it.
 * Otherwise buscarTipos loads product types, montarTabsTipos turns them into tabs, and each
 * selected type reloads its categories into a fresh adapter. The singletons Empresa, Usuario,
 * Comanda and Carrinho drive which drawer items, header block and bottom bar are visible.
 * updateScreen re-reads them at creation, on every resume and whenever the receiver registered in
 * onCreate (and unregistered in onDestroy) gets its broadcast.
 */
package br.com.calmenia.calmenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.application.JustRestaurant;
import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Carrinho;
import br.com.calmenia.calmenia.beans.CategoriaProduto;
import br.com.calmenia.calmenia.beans.Comanda;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.beans.TipoProduto;
import br.com.calmenia.calmenia.beans.Usuario;
import br.com.calmenia.calmenia.custom.CircleTransform;
import br.com.calmenia.calmenia.dao.CategoriaDao;
import br.com.calmenia.calmenia.dao.TiposDao;
import br.com.calmenia.calmenia.fragments.FragmentProdutos;
import br.com.calmenia.calmenia.listeners.DaoListener;

import com.squareup.picasso.Picasso;

import java.util.List;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnCreateContextMenuListener {

    private List<TipoProduto> tiposList;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private PagerTabStrip header;
    private List<CategoriaProduto> categoriasList;
    private ImageView search;
    private NavigationView navigationView;
    private ImageView imagemPerfil;
    private TextView nome, email;
    private RelativeLayout holderPerfil, holderLogin;
    private Empresa empresa;
    private LinearLayout carrinhoholder;
    private LinearLayout comandaHolder;
    private ProgressBar progressBar;

    /**
     * Request code for the profile screen; onNavigationItemSelected also uses it for the cart
     * screen, and onActivityResult never checks it.
     */
    private final int MEUPERFIL = 10;
    /**
     * Request code for the orders screen; it is the only one onActivityResult acts on.
     */
    private final int MEUS_PEDIDOS = 11;

    /**
     * Built during construction on the thread creating the activity, so its delayed runnables run
     * on that thread; used here only for the 200 ms drawer closes.
     */
    private Handler h = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Read once; its flags later pick the title, the hidden drawer items and whether types or
        // categories make the tabs.
        empresa = Empresa.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        progressBar = (ProgressBar)findViewById(R.id.progress);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setOnCreateContextMenuListener(this);

        // The header is inflated and added by hand, so its views must be looked up through
        // headerView rather than the activity's findViewById.
        View headerView = View.inflate(this, R.layout.nav_header_main, null);
        navigationView.addHeaderView(headerView);

        search = (ImageView)findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, BuscarActivity.class);
                startActivity(intent);
            }
        });

        imagemPerfil = (ImageView)headerView.findViewById(R.id.imagem);
        nome = (TextView)headerView.findViewById(R.id.nome);
        email = (TextView)headerView.findViewById(R.id.email);
        holderPerfil = (RelativeLayout)headerView.findViewById(R.id.holderperfil);
        holderPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(MainActivity.this, MeuPerfilActivity.class);
                startActivityForResult(i, MEUPERFIL);
            }
        });
        holderLogin = (RelativeLayout)headerView.findViewById(R.id.holderlogin);
        holderLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer starts closing 200 ms after the tap, while login() is called at once.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(GravityCompat.START);
                    }
                }, 200);
                login();
            }
        });

        if(!empresa.isCustomCardapio()){
            getSupportActionBar().setTitle(getString(R.string.cardapio));
        }else{
            getSupportActionBar().setTitle(empresa.getCustomCardapioTitle());
        }

        mViewPager = (ViewPager) findViewById(R.id.container);
        header = (PagerTabStrip)findViewById(R.id.pager_header);
        tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        carrinhoholder = (LinearLayout)findViewById(R.id.carrinhoholder);
        comandaHolder = (LinearLayout)findViewById(R.id.comandaholder);
        // A Comanda with an id shows the comanda bar and hides the cart bar. Otherwise the cart
        // bar shows only when the order has at least one item, and a null item list counts as
        // empty. updateScreen and comandaAtualizada repeat this same rule.
        if(Comanda.getInstance().getId() != null){
            comandaHolder.setVisibility(View.VISIBLE);
            carrinhoholder.setVisibility(View.GONE);
        }else {
            comandaHolder.setVisibility(View.GONE);

            if (Carrinho.getInstance().getPedido().getItensPedidos() != null && Carrinho.getInstance().getPedido().getItensPedidos().size() != 0)
                carrinhoholder.setVisibility(View.VISIBLE);
            else
                carrinhoholder.setVisibility(View.GONE);
        }

        updateScreen();


        // Any broadcast with this action re-runs updateScreen; the registration must stay paired
        // with the unregisterReceiver in onDestroy.
        registerReceiver(receiver, new IntentFilter("IMAGEMPERFILALTERADA"));

        header.setTextColor(getResources().getColor(R.color.colorAccent));
        header.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));
        // The first colour is for unselected tabs and the second for the selected one.
        tabLayout.setTabTextColors(getResources().getColor(R.color.secondaryText), getResources().getColor(R.color.colorAccent));

        // Category-only mode hides the PagerTabStrip, because the TabLayout itself will list the
        // categories. In type mode the TabLayout holds types and the strip titles the categories
        // of the chosen type.
        if(empresa.isShowOnlyCategoryOnMenu()) {
            header.setVisibility(View.GONE);
            buscarCategorias(null, false);
        }else{
            header.setVisibility(View.VISIBLE);
            buscarTipos();
        }

        // Extras present at launch go through the same handling as a later intent delivered to
        // onNewIntent.
        if(getIntent().getExtras() != null)
            onNewIntent(getIntent());
    }

    /**
     * On success the types become tabs. On failure an indefinite Snackbar offers a retry, which
     * shows the spinner again and calls this method anew, so each failed attempt shows a new
     * Snackbar.
     */
    private void buscarTipos(){
        TiposDao.getInstance().buscarTipos(new DaoListener() {
            @Override
            public void onSuccess(Object object) {
                // The DAO hands back a plain Object, so this cast is unchecked and relies on the
                // DAO sending a List<TipoProduto>.
                tiposList = (List<TipoProduto>)object;

                montarTabsTipos(tiposList);
            }

            @Override
            public void onError() {
                // As for the products: the spinner goes and the user can load the types again.
                progressBar.setVisibility(View.GONE);
                Snackbar.make(mViewPager, getString(R.string.erro), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.tentarnovamente), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressBar.setVisibility(View.VISIBLE);
                                buscarTipos();
                            }
                        }).show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // The "pedido" key only marks an order notification; the order id itself is read from the
        // "id" extra, which is null if that extra is missing.
        if(intent.getExtras() != null && intent.getExtras().containsKey("pedido")){
            Intent i = new Intent(this, VerPedidoActivity.class);
            i.putExtra("id", intent.getExtras().getString("id"));
            startActivity(i);
        }

        if(intent.getAction() != null && intent.getAction().equals("RESERVARECEIVED")){
            Intent i = new Intent(this, ReservasActivity.class);
            startActivity(i);
        }


    }

    /**
     * Adds one tab per type. With an empty list no tab is added and no categories are requested.
     */
    private void montarTabsTipos(final List<TipoProduto> tipos){
        for (int  i= 0; i < tipos.size(); i++) {

            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(tipos.get(i).getDescricao());

            if(i == 0){
                // Only the first type's categories are loaded here. The selection listener is
                // attached after the loop, so selecting the first added tab does not start a
                // second load.
                buscarCategorias(tipos.get(i), true);
            }

            tabLayout.addTab(tab);
        }

        // For example, four types give scrollable tabs and three give fixed tabs that share the
        // width.
        if(tipos.size() > 3)
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        else
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                getSupportFragmentManager().getFragments().clear();
                // Detaching the old adapter empties the pager while the new categories load; the
                // spinner stays up until the DAO callback hides it.
                mViewPager.setAdapter(null);
                progressBar.setVisibility(View.VISIBLE);
                // Tab positions match list indexes because the tabs were added in list order.
                buscarCategorias(tipos.get(tab.getPosition()), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * tipoProduto is null in category-only mode. istipo false binds the TabLayout to the pager so
     * the tabs show categories; istipo true leaves the type tabs alone and only swaps the pages.
     */
    private void buscarCategorias(TipoProduto tipoProduto, final boolean istipo){
        CategoriaDao.getInstance().getCategorias(tipoProduto, new DaoListener() {
            @Override
            public void onSuccess(Object object) {

                progressBar.setVisibility(View.GONE);
                categoriasList = (List<CategoriaProduto>)object;

                // Each successful load builds a new adapter over the new list instead of updating
                // the old one.
                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), categoriasList);

                mViewPager.setAdapter(mSectionsPagerAdapter);

                if(!istipo) {
                    tabLayout.setupWithViewPager(mViewPager);
                    // Same threshold as for types: five categories scroll, two are fixed.
                    if(categoriasList.size() > 3)
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    else
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                }
            }

            @Override
            public void onError() {

                // Unlike the type load, a failed category load only hides the spinner and offers
                // no retry.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateScreen();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

    /**
     * Hides the Instagram, reservation and comanda items when their Empresa flag is off, and never
     * sets them visible again. It then shows either the login block or the profile block with
     * name, email and avatar.
     */
    private void updateScreen(){
        if(navigationView != null && navigationView.getMenu() != null) {

            Usuario usuario = Usuario.getInstance();
            if(empresa.isCustomCardapio()){
                navigationView.getMenu().findItem(R.id.cardapio).setTitle(empresa.getCustomCardapioTitle());
                navigationView.getMenu().findItem(R.id.cardapio).setIcon(R.drawable.ic_catalogo);
            }

            if(!empresa.isHasInstagram())
                navigationView.getMenu().findItem(R.id.instagram).setVisible(false);

            if(!empresa.isHasReserva())
                navigationView.getMenu().findItem(R.id.reserva).setVisible(false);

            if(!empresa.isHasOnSite())
                navigationView.getMenu().findItem(R.id.comanda).setVisible(false);

            // A null Usuario instance is treated as logged out.
            if (usuario != null) {
                holderLogin.setVisibility(View.GONE);
                holderPerfil.setVisibility(View.VISIBLE);
                nome.setText(usuario.getNome());
                email.setText(usuario.getEmail());
                // With no image URL, Picasso is not called and the avatar view keeps what it
                // showed before.
                if (usuario.getImagem() != null) {
                    Picasso.with(this).load(usuario.getImagem()).placeholder(R.drawable.placeholder_avatar).fit().centerCrop().transform(new CircleTransform()).into(imagemPerfil);
                }
                navigationView.getMenu().findItem(R.id.perfil).setVisible(true);
                navigationView.getMenu().findItem(R.id.sair).setVisible(true);
            } else {
                holderLogin.setVisibility(View.VISIBLE);
                holderPerfil.setVisibility(View.GONE);
                navigationView.getMenu().findItem(R.id.perfil).setVisible(false);
                navigationView.getMenu().findItem(R.id.sair).setVisible(false);
            }
        }

        if(Comanda.getInstance().getId() != null) {
            comandaHolder.setVisibility(View.VISIBLE);
            carrinhoholder.setVisibility(View.GONE);

            // While a comanda is open, every refresh also sends a COMANDAUPDATED broadcast through
            // the application context.
            Intent i = new Intent("COMANDAUPDATED");
            JustRestaurant.getAppContext().sendBroadcast(i);
        }else{
            comandaHolder.setVisibility(View.GONE);

            if(Carrinho.getInstance().getPedido().getItensPedidos() != null && Carrinho.getInstance().getPedido().getItensPedidos() .size() != 0)
                carrinhoholder.setVisibility(View.VISIBLE);
            else
                carrinhoholder.setVisibility(View.GONE);
        }
    }

    @Override
    public void comandaAtualizada(String mensagem) {
        super.comandaAtualizada(mensagem);

        if(Comanda.getInstance().getId() != null) {
            comandaHolder.setVisibility(View.VISIBLE);
            carrinhoholder.setVisibility(View.GONE);

            Intent i = new Intent("COMANDAUPDATED");
            JustRestaurant.getAppContext().sendBroadcast(i);
        }else{
            comandaHolder.setVisibility(View.GONE);

            if(Carrinho.getInstance().getPedido().getItensPedidos() != null && Carrinho.getInstance().getPedido().getItensPedidos() .size() != 0)
                carrinhoholder.setVisibility(View.VISIBLE);
            else
                carrinhoholder.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on resume picks up a login, logout or profile change made in another screen.
        updateScreen();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // state is not saved
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the toolbar shows no option items.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Two separate if-chains follow; each item id matches at most one branch across both.
        // Reservations, comanda, profile, cart and orders need a logged-in user and call login()
        // otherwise.
        if(id == R.id.reserva){
            if(Usuario.getInstance() != null) {
                Intent i = new Intent(this, ReservasActivity.class);
                startActivity(i);
            }else{
                login();
            }
        }else if(id == R.id.comanda) {
            if (Usuario.getInstance() != null) {

                // An open comanda goes straight to its screen. Without one, a company with
                // branches first asks which branch to use (takeout false); otherwise a new comanda
                // is started directly.
                if(Comanda.getInstance().getId() != null) {
                    Intent i = new Intent(this, ComandaActivity.class);
                    startActivity(i);
                }else{

                    if(Empresa.getInstance().getFiliais() != null && Empresa.getInstance().getFiliais().size() > 0){
                        Intent intent = new Intent(this, SelecionarEmpresasActivity.class);
                        intent.putExtra("takeout", false);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(this, NovaComandaActivity.class);
                        startActivity(intent);
                    }
                }
            } else {
                login();
            }
        }

        if(id == R.id.empresa){
            Intent i = new Intent(this, EmpresaActivity.class);
            startActivity(i);
        }else if(id == R.id.feedback){
            Intent i = new Intent(this, FeedbackActivity.class);
            startActivity(i);
        }else if(id == R.id.sobre){
            Intent i = new Intent(this, SobreAppActivity.class);
            startActivity(i);
        }else if(id == R.id.perfil){
            if(Usuario.getInstance() != null) {
                Intent i = new Intent(this, MeuPerfilActivity.class);
                startActivityForResult(i, MEUPERFIL);
            }else{
                login();
            }
        }else if(id == R.id.carrinho){
            if(Usuario.getInstance() != null) {
                Intent i = new Intent(this, CarrinhoActivity.class);
                // The cart screen is started with the profile request code, whose result is
                // ignored.
                startActivityForResult(i, MEUPERFIL);
            }else{
                login();
            }
        }else if(id == R.id.pedidos){
            if(Usuario.getInstance() != null) {
                Intent i = new Intent(this, MeusPedidosActivity.class);
                startActivityForResult(i, MEUS_PEDIDOS);
            }else{
                login();
            }
        }else if(id == R.id.instagram){
            Intent i = new Intent(this, InstagramActivity.class);
            startActivity(i);
        }else if(id == R.id.sair){

            // Logging out is refused while a comanda is open. "Fechar agora" opens the comanda
            // screen to close it, and "Fechar depois" just dismisses the dialog.
            if(Comanda.getInstance().getId() != null){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Você não pode deslogar com uma conta em aberto! Deseja fechar?");
                builder.setPositiveButton("Fechar agora", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(MainActivity.this, ComandaActivity.class);
                        startActivity(i);
                    }
                });
                builder.setNegativeButton("Fechar depois", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                builder.show();
            }else{
                // Clears the user and at once refreshes the drawer to its logged-out look.
                Usuario.logout();
                updateScreen();
            }
        }

        // Every drawer choice, including the logout dialog case, closes the drawer 200 ms later;
        // returning true marks the item as handled.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            }
        }, 200);
        return true;
    }

    /**
     * One page per category in the list handed in at construction; the list is not copied.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private List<CategoriaProduto> categorias;

        public SectionsPagerAdapter(FragmentManager fm, List<CategoriaProduto> categorias) {
            super(fm);
            this.categorias = categorias;
        }

        @Override
        public Fragment getItem(int position) {

            // Called only when the fragment manager has no fragment stored under this position's
            // item id, so each new category id gets a freshly built page.
            return new FragmentProdutos(categorias.get(position));
        }

        /** One id per category, so a new type's pages aren't the fragments kept for the old one. */
        @Override
        public long getItemId(int position) {
            // Requires a non-null category id; a null id throws here.
            return categorias.get(position).getId().hashCode();
        }

        @Override
        public int getCount() {
            return categorias.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles feed the PagerTabStrip in type mode, and the TabLayout once
            // setupWithViewPager has bound it.
            return categorias.get(position).getDescricao();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the orders screen closes the drawer, after the same 200 ms
        // delay.
        if(requestCode == MEUS_PEDIDOS && resultCode == RESULT_OK){
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    drawer.closeDrawer(GravityCompat.START);
                }
            }, 200);
        }
    }
}
