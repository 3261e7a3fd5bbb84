/*
 * Shows a company's profile and branches, with a map and a floating action menu. onCreate reads
 * the shared Empresa.getInstance() object and fills the text views, building a payment-methods
 * sentence from four flags. When branches exist, the single info block is swapped for one inflated
 * row per company. The map arrives asynchronously in onMapReady, which adds a marker for the
 * company and each branch, records marker ids in the map field and animates the camera to fit them
 * all. The fab toggles three action buttons, whose slide distances are measured once in a pre-draw
 * pass and then reused by expandFab and collapseFab.
 */
package br.com.calmenia.calmenia;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calmenia.calmenia.base.BaseActivity;
import br.com.calmenia.calmenia.beans.Empresa;
import br.com.calmenia.calmenia.utils.Utils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

public class EmpresaActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private Empresa empresa;
    private TextView telefone, horarioAtendimento, formasPagamento, endereco, sobre;
    private ImageView imagem;
    private ImageButton fab;
    /**
     * Whether the three actions are shown. It is flipped on every fab click before the matching
     * animation is chosen.
     */
    private boolean expanded = false;
    private View fabAction1;
    private View fabAction2;
    private View fabAction3;
    private static final String TRANSLATION_Y = "translationY";
    /**
     * Vertical distance from each action to the fab, measured once before the first draw. It is
     * positive when the action sits above the fab.
     */
    private float offset1;
    private float offset2;
    private float offset3;

    private GoogleMap mMap;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private final int PERMISSAO_LOCALIZACAO = 11;

    /**
     * Holds the first location the map reports. It is set only once, because the listener removes
     * itself.
     */
    private Location localizacaoAtual;

    /**
     * Maps a marker id to the Empresa it stands for; each call to addMarkers builds it anew.
     */
    private HashMap<String, Empresa> map;
    private LinearLayout holderInfoMultiEmpresa;
    private LinearLayout holderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empresa);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously, so markers and location settings wait for onMapReady.
        mapFragment.getMapAsync(this);

        holderInfo = (LinearLayout) findViewById(R.id.holderinfoempresa);
        holderInfoMultiEmpresa = (LinearLayout) findViewById(R.id.holderinfomultiempresa);

        imagem = (ImageView) findViewById(R.id.imagem);
        horarioAtendimento = (TextView) findViewById(R.id.horarioatendimento);
        telefone = (TextView) findViewById(R.id.telefone);
        formasPagamento = (TextView) findViewById(R.id.formaspagagamento);
        endereco = (TextView) findViewById(R.id.endereco);
        sobre = (TextView) findViewById(R.id.sobre);

        // Every view below is filled from whatever the shared instance holds at this point.
        empresa = Empresa.getInstance();

        horarioAtendimento.setText(empresa.getHorario());
        telefone.setText(empresa.getTelefonePrimario());

        if (empresa.getImagem() != null) {
            Picasso.with(this)
                    .load(empresa.getImagem())
                    .placeholder(R.drawable.placeholder_empresa)
                    .into(imagem);
        }

        // Builds a sentence from the four payment flags. Credit and debit alone give "cartões de
        // crédito, cartões de débito,", whose last comma the check below turns into a period. Cash
        // alone gives " dinheiro." with its own period. Cash plus cheques gives " dinheiro,
        // cheques".
        StringBuilder builder = new StringBuilder();
        if (empresa.isCredito()) {
            builder.append("cartões de crédito");
            builder.append(",");
        }
        if (empresa.isDebito()) {
            builder.append(" cartões de débito");
            builder.append(",");
        }
        if (empresa.isDinheiro()) {
            builder.append(" dinheiro");
            if (empresa.isCheque())
                builder.append(",");
            else
                builder.append(".");
        }
        if (empresa.isCheque())
            builder.append(" cheques");
        // Cards alone leave a trailing comma, which ends the list instead.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',')
            builder.setCharAt(builder.length() - 1, '.');

        formasPagamento.setText(builder.toString());
        endereco.setText(empresa.getEndereco());

        sobre.setText(empresa.getDescricao());


        final ViewGroup fabContainer = (ViewGroup) findViewById(R.id.fab_container);
        // The actions are looked up inside the fab container, so R.id.telefone resolves to the
        // call action here rather than to the phone text view found earlier.
        fab = (ImageButton) fabContainer.findViewById(R.id.fab);
        fabAction1 = fabContainer.findViewById(R.id.telefone);
        fabAction2 = fabContainer.findViewById(R.id.mapa);
        fabAction3 = fabContainer.findViewById(R.id.site);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                expanded = !expanded;
                if (expanded) {
                    expandFab();
                } else {
                    collapseFab();
                }
            }
        });

        fabAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialer with the primary number filled in; ACTION_DIAL does not place
                // the call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + empresa.getTelefonePrimario()));
                startActivity(intent);

            }
        });

        fabAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the company coordinates as the destination of a maps URL, which a maps
                // app or a browser can open.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + empresa.getLatitude() + "," + empresa.getLongitude()));
                startActivity(intent);
            }
        });

        fabAction3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no site URL the button does nothing.
                if (empresa.getSiteUrl() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(empresa.getSiteUrl()));
                    startActivity(intent);
                }
            }
        });


        // The offsets need laid-out positions, so they are read in the first pre-draw pass, after
        // layout but before anything is drawn.
        fabContainer.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean onPreDraw() {
                        // The listener is removed first so the measuring and hiding run only once.
                        fabContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                        // record each action's distance from the fab, then hide the action
                        offset1 = fab.getY() - fabAction1.getY();
                        fabAction1.setVisibility(View.GONE);

                        offset2 = fab.getY() - fabAction2.getY();
                        fabAction2.setVisibility(View.GONE);

                        offset3 = fab.getY() - fabAction3.getY();
                        fabAction3.setVisibility(View.GONE);

                        // Returning true lets this first frame draw, now with the actions hidden.
                        return true;
                    }
                });


        // With branches, the single info block is hidden. The list then holds one row for the head
        // company, followed by one row per branch in list order.
        if (empresa.getFiliais()!=null && empresa.getFiliais().size() > 0) {

            holderInfo.setVisibility(View.GONE);

            View view = View.inflate(this, R.layout.empresa_item, null);
            TextView endereco = (TextView) view.findViewById(R.id.endereco);
            TextView telefone = (TextView) view.findViewById(R.id.telefone);
            TextView horarioatendimento = (TextView) view.findViewById(R.id.horarioatendimento);

            horarioatendimento.setText(empresa.getHorario());
            telefone.setText(empresa.getTelefonePrimario());
            // Html.fromHtml sets the company name in bold on a line above the address.
            endereco.setText(Html.fromHtml("<b>" + empresa.getRazaosocial() + "</b><br>" + empresa.getEndereco()));

            holderInfoMultiEmpresa.addView(view);

            for (int i = 0;i < empresa.getFiliais().size(); i++) {
                Empresa filial = empresa.getFiliais().get(i);
                View viewFilial = View.inflate(this, R.layout.empresa_item, null);
                TextView enderecoFilial = (TextView) viewFilial.findViewById(R.id.endereco);
                TextView telefoneFilial = (TextView) viewFilial.findViewById(R.id.telefone);
                TextView horarioatendimentoFilial = (TextView) viewFilial.findViewById(R.id.horarioatendimento);

                horarioatendimentoFilial.setText(filial.getHorario());
                telefoneFilial.setText(filial.getTelefonePrimario());
                enderecoFilial.setText(Html.fromHtml("<b>" + filial.getRazaosocial() + "</b><br>" + filial.getEndereco()));

                holderInfoMultiEmpresa.addView(viewFilial);

            }

        }
    }

    private void collapseFab() {
        // The icon is reset to add before the slide-back; animateFab then starts it if it is
        // animatable.
        fab.setImageResource(R.drawable.add);
        // Each action slides from its laid-out spot onto the fab. It is hidden only when its own
        // animation ends, so it stays visible while it moves.
        Animator animator1 = createCollapseAnimator(fabAction1, offset1);
        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fabAction1.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        Animator animator2 = createCollapseAnimator(fabAction2, offset2);
        animator2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fabAction2.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        Animator animator3 = createCollapseAnimator(fabAction3, offset3);
        animator3.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fabAction3.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator1, animator2, animator3);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
        animateFab();
    }

    private void expandFab() {

        // The actions start at the fab's position (translation equal to offset) and move to 0,
        // their laid-out spot. They are made visible once the animators have started.
        AnimatorSet animatorSet = new AnimatorSet();
        Animator animator1 = createExpandAnimator(fabAction1, offset1);
        Animator animator2 = createExpandAnimator(fabAction2, offset2);
        Animator animator3 = createExpandAnimator(fabAction3, offset3);
        animatorSet.playTogether(animator1, animator2, animator3);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
        fabAction1.setVisibility(View.VISIBLE);
        fabAction2.setVisibility(View.VISIBLE);
        fabAction3.setVisibility(View.VISIBLE);
        animateFab();
    }

    private Animator createCollapseAnimator(View view, float offset) {
        // translationY runs from 0 to offset over 250 ms, ending with the action on top of the
        // fab.
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, 0, offset)
                .setDuration(250L);
    }

    private Animator createExpandAnimator(View view, float offset) {
        // The reverse of collapsing: offset back to 0 over the same 250 ms.
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, offset, 0)
                .setDuration(250L);
    }

    private void animateFab() {
        Drawable drawable = fab.getDrawable();
        // Only an animated drawable is run; a plain icon is left as it is.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including Up, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        mMap.setOnMarkerClickListener(this);

        // Captures the first reported location and then removes itself, so later fixes do not
        // overwrite it.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                localizacaoAtual = location;
                mMap.setOnMyLocationChangeListener(null);
            }
        });

        addMarkers(empresa);

        // With permission already granted, the my-location layer is turned on at once. Otherwise a
        // request is made only when no rationale is due; when one is due, nothing happens.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSAO_LOCALIZACAO);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // mMap is already set here, because the only request is made from onMapReady.
        if (requestCode == PERMISSAO_LOCALIZACAO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
    }

    private void addMarkers(Empresa empresa) {

        LatLngBounds.Builder b = new LatLngBounds.Builder();
        // Counts the markers placed: 1 for the company plus one for each branch.
        int count = 1;
        map = new HashMap<>();

        // Every position goes into the bounds builder, so the camera can fit the company and all
        // its branches.
        LatLng latLngEmpresa = new LatLng(empresa.getLatitude(), empresa.getLongitude());
        b.include(latLngEmpresa);

        MarkerOptions markerOptionEmpresa = new MarkerOptions().position(latLngEmpresa).title(empresa.getRazaosocial());
        Marker markerEmpresa = mMap.addMarker(markerOptionEmpresa);

        // Marker ids are the keys, so a tapped marker can be traced back to its Empresa.
        map.put(markerEmpresa.getId(), empresa);

        if (empresa.getFiliais()!=null && empresa.getFiliais().size() > 0) {
            List<Empresa> empresas = empresa.getFiliais();

            for(int i = 0;i < empresas.size(); i++) {
                LatLng latLng = new LatLng(empresas.get(i).getLatitude(), empresas.get(i).getLongitude());
                b.include(latLng);
                MarkerOptions markerOptionFilial = new MarkerOptions().position(latLng).title(empresas.get(i).getRazaosocial());
                Marker markerFilial = mMap.addMarker(markerOptionFilial);

                map.put(markerFilial.getId(), empresas.get(i));
                count++;
            }
        }

        LatLngBounds bounds = b.build();
        int width = Utils.getScreenWidth();
        int height = getResources().getDisplayMetrics().heightPixels;
        // The edge padding is 9% of screen width; for example, 1080 px gives (int) 97.2 = 97 px.
        // With a single marker it drops to 0, since the bounds then cover one point.
        int padding = (int) (width * 0.09);

        if (count == 1) {
            padding = 0;
        }
        // Passing width and height lets the bounds apply before the map view has been measured.
        // The full screen height is used here, not the map's own height.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

        mMap.animateCamera(cu);

    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker behaviour: the info window opens and the
        // camera centres on the marker.
        return false;
    }
}
