/*
 * Hosts the app's single main screen: a toolbar, a left navigation drawer, a Vinculo selector in
 * the app bar and a content area whose screen is swapped at run time. Each screen is a layout
 * inflated by changeCurrentView and driven by a GUIController that is bound with control() and
 * released with uncontrol(). The drawer, notification intents, app-bar icons and other controllers
 * all reach screens through changeCurrentView or the changeTo* helpers. Those helpers keep
 * currentViewId, currentView, currentUsedGUIController and lastSelectedNavMenu in step.
 * MainController is initialised with this activity and reports Vinculo changes back through
 * vinculoChanged, which refreshes the drawer header and the selector. Help overlays come from
 * MaterialShowcaseView, and the nested adapter renders and edits the Vinculo list.
 */
package br.com.nortenex.caemarcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import br.com.nortenex.caemarcm.cloudmessaging.LinkToViewsCodes;
import br.com.nortenex.caemarcm.controllers.AcompanharServicoController;
import br.com.nortenex.caemarcm.controllers.AlterarDiaVencimentoController;
import br.com.nortenex.caemarcm.controllers.AtualizarCadastroController;
import br.com.nortenex.caemarcm.controllers.ContatosController;
import br.com.nortenex.caemarcm.controllers.FaturasController;
import br.com.nortenex.caemarcm.controllers.HistoricoConsumoController;
import br.com.nortenex.caemarcm.controllers.IdleContentController;
import br.com.nortenex.caemarcm.controllers.LojasDeAtendimentoController;
import br.com.nortenex.caemarcm.controllers.MainController;
import br.com.nortenex.caemarcm.controllers.NegociarContatosController;
import br.com.nortenex.caemarcm.controllers.ScanCrachaController;
import br.com.nortenex.caemarcm.controllers.SimularFaturaController;
import br.com.nortenex.caemarcm.controllers.SolicitarServicoController;
import br.com.nortenex.caemarcm.controllers.VincularController;
import br.com.nortenex.caemarcm.controllers.VinculosController;
import br.com.nortenex.caemarcm.controllers.interfaces.GUIController;
import br.com.nortenex.caemarcm.entities.Imovel;
import br.com.nortenex.caemarcm.entities.MyHandler;
import br.com.nortenex.caemarcm.entities.Vinculo;
import br.com.nortenex.caemarcm.loaders.events.AppEvent;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;
import br.com.nortenex.caemarcm.utils.NortenexUtils;
import br.com.nortenex.caemarcm.utils.GenericMessageHandler;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.shape.Shape;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
                                                               ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Controller bound to currentView. changeCurrentView releases it before replacing it. onResume
     * and onPause cast it to ScanCrachaController whenever currentViewId is the scan layout, so
     * this field and currentViewId must always be changed together.
     */
    private GUIController currentUsedGUIController;
    /**
     * Layout resource id of the screen now shown. Every changeTo* method and drawer branch
     * compares against it, so asking for the screen already shown does nothing.
     */
    private int currentViewId;
    /**
     * Set once in onCreate to the idle layout. onBackPressed and changeToIdleView compare
     * currentViewId against it to decide whether the home screen is showing.
     */
    private int idleViewId;
    /**
     * Root view of the shown screen. It starts as the start layout declared in the activity XML
     * and is replaced by a freshly inflated layout on each screen change.
     */
    private ViewGroup currentView;
    private NavigationView navigationView;
    private Spinner mainSpnVinculoAtual;
    private TextView mainTxvMatriculaAtual;
    private DrawerLayout drawerNavMenu;
    /**
     * True from the moment a showcase overlay is displayed until it is dismissed. While it is
     * true, onBackPressed returns at once, so back cannot close a screen behind an open help
     * overlay.
     */
    private boolean isShowingHelp;
    /**
     * Drawer item that matches the shown screen, or null when no drawer entry matches, as on the
     * idle, Vincular, contacts or locations screens. The drawer toggle re-checks it on every open
     * and close.
     */
    private MenuItem lastSelectedNavMenu = null;
    /**
     * Parent that holds the shown screen. During a change both the old and new screens sit in it
     * until the transition ends and the old one is removed.
     */
    private ViewGroup rootChangeableLayout;
    /**
     * True until the first call to vinculoChanged runs its one-time step. It is saved and restored
     * across recreation so that step does not repeat.
     */
    private boolean firstUpdate = true;
    /**
     * Set by the listener that changeCurrentView adds to the shared transition, and read by other
     * code through isChangeViewTransitionRunning.
     */
    private boolean changeViewTransitionRunning;
    private ImageView imvGoToMail, imvGoToFacebook, imvGoToTwitter, imvGoToInstagram, imvGoToContacts, imvGoToLocations, imvGoToWhatsApp;
    private TextView mainTxvSugestoes;
    private LinearLayout navHeaderLilCategoria;
    private ImageView navHeaderImvCategoria;
    private TextView navHeaderTxvDocumento;
    private TextView navHeaderTxvMatricula;
    private TextView navHeaderTxvNome;
    private TextView navHeaderTxvEndereco;
    /**
     * Endless rotation applied to the drawer header's category icon while a Vinculo is syncing.
     * vinculoChanged clears it once data arrives.
     */
    private Animation endlessRotationAnimation;
    private View mainViewLayout;
    /**
     * Maps drawer item ids to the adapter position handed to smoothScrollToPosition when a help
     * overlay must point at an item that is off screen.
     */
    private HashMap<Integer, Integer> navMenuItemPositionHashMap;

    /**
     * One transition object shared by every screen change. Listeners are attached per change and
     * detach themselves when the transition ends, so the set itself is never rebuilt.
     */
    private Transition changeViewTransition;

    /**
     * Runs once when the class loads, before any layout is inflated, so AppCompat can load vector
     * drawables referenced from resources on platform versions that lack native support.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled( true );
    }

    /**
     * Builds the whole UI in a fixed order. The content is set before any findViewById call, the
     * drawer is wired before the MainController is started, and the idle screen is bound last to
     * the layout that already exists in the activity XML.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Prompts the user to install or update Google Play services when they are missing. The
        // returned Task is not awaited, so startup continues whatever the user chooses.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable( this );

        // Recupera o estado em caso de desligamento do app.
        if( savedInstanceState != null )
            firstUpdate = savedInstanceState.getBoolean( "firstUpdate", false );

        // <editor-fold desc="========== Inicializar as animações, transições e elementos layout ==========">
        endlessRotationAnimation = AnimationUtils.loadAnimation( this, R.anim.rotate_view );
        // loadAnimation returns a new instance. INFINITE with RESTART keeps it spinning from its
        // start frame until the view's animation is cleared in vinculoChanged.
        endlessRotationAnimation.setRepeatCount( Animation.INFINITE );
        endlessRotationAnimation.setRepeatMode( Animation.RESTART );
        // A TransitionSet runs its children together by default, so each screen change slides and
        // fades at the same time.
        changeViewTransition = new TransitionSet();
        ( (TransitionSet)changeViewTransition ).addTransition( new Slide() ) ;
        ( (TransitionSet)changeViewTransition ).addTransition( new Fade() );
        this.getLayoutInflater();
        // Applies a fade to the way this activity enters the screen.
        this.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
        // Coloquei isso para não manter conexões.
        System.setProperty("http.keepAlive", "false");
        // </editor-fold desc="========== Inicializar as animações de transições dos layouts ========== ">

        // <editor-fold desc="========== Adicionando ToolBar ==========">
        mainViewLayout = View.inflate( this, R.layout.layout_main_activity, null );
        // The layout is inflated with no parent and then made the content view. Every findViewById
        // below depends on this call having run first.
        setContentView( mainViewLayout );
        Toolbar toolbar = findViewById( R.id.main_appbar_tlb );
        setSupportActionBar( toolbar );
        // </editor-fold desc="========== Adicionando ToolBar. ========== ">

        // <editor-fold desc="========== Adicionando Drawer Menu ==========">
        drawerNavMenu = findViewById( R.id.main_layout );
        // Subclassed so the item stored in lastSelectedNavMenu is checked again whenever the
        // drawer settles open or closed. The highlight therefore follows the screen that is
        // actually shown, even when a branch of onNavigationItemSelected unchecks the tapped item.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( this, drawerNavMenu, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close )
        {
            @Override
            public void onDrawerClosed( View drawerView )
            {
                super.onDrawerClosed( drawerView );
                if( lastSelectedNavMenu != null )
                    lastSelectedNavMenu.setChecked( true );
            }

            @Override
            public void onDrawerOpened( View drawerView )
            {
                super.onDrawerOpened( drawerView );
                if( lastSelectedNavMenu != null )
                    lastSelectedNavMenu.setChecked( true );
            }
        };
        // The toggle must be a drawer listener for its overrides and its hamburger-icon animation
        // to receive drawer events.
        drawerNavMenu.addDrawerListener( toggle );
        // Draws the toolbar icon to match the drawer's current open or closed state.
        toggle.syncState();
        // </editor-fold desc="========== Adicionando Drawer Menu. ========== ">

        // <editor-fold desc="========== Adicionando os ouvintes de seleção a navegação lateral ==========">
        navigationView = findViewById( R.id.main_nav_view );
        // Only items that showHelpAboutMenu may need to scroll to are listed. A lookup for a
        // missing id returns null, and unboxing that null throws.
        navMenuItemPositionHashMap = new HashMap<>();

        // The header button and the first group of items share target 0, the top of the list.
        navMenuItemPositionHashMap.put( R.id.nav_header_imb_vincular, 0 );

        navMenuItemPositionHashMap.put( R.id.nav_menu_faturas, 0 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_cnd, 0 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_sol_servico, 0 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_atualizar_cadastro, 0 );

        navMenuItemPositionHashMap.put( R.id.nav_menu_alterar_dia_vencimento, 4 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_historico_consumo, 4 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_solicitar_religacao, 4 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_informar_falta__de_agua, 4 );

        navMenuItemPositionHashMap.put( R.id.nav_menu_acompanhar_servico, 8 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_pagar_com_cartao, 8 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_negociar, 8 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_vinculos, 8 );

        // Every entry from the separator down shares one target, so scrolling for any of them
        // lands in the same place.
        navMenuItemPositionHashMap.put( R.id.nav_menu_separator, 999 );

        navMenuItemPositionHashMap.put( R.id.nav_menu_scan_cracha, 999 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_agendar_atendimento, 999 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_denunciar, 999 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_informar_vazamento, 999 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_informar_asfalto_quebrado, 999 );
        navMenuItemPositionHashMap.put( R.id.nav_menu_perguntas_frequentes, 999 );

        // The activity itself receives item taps; onNavigationItemSelected decides what each one
        // does.
        navigationView.setNavigationItemSelectedListener( this );
        mainTxvMatriculaAtual = findViewById( R.id.main_txv_matricula_atual );
        mainSpnVinculoAtual = findViewById( R.id.main_spn_vinculo_atual );
        // Stays hidden until vinculoChanged finds an Imovel for the active Vinculo; the matricula
        // text is shown in its place until then.
        mainSpnVinculoAtual.setVisibility( View.GONE );
        mainTxvSugestoes = findViewById( R.id.main_txv_sugestoes );
        // Every link view shares processTouchToLinkEvents, which tells them apart by comparing the
        // clicked view with these fields. Each field is therefore assigned before its listener can
        // fire.
        mainTxvSugestoes.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view ) { processTouchToLinkEvents( view ); }
        } );

        rootChangeableLayout = findViewById( R.id.main_appbar_lil_root_changeable_layout );

        imvGoToMail = findViewById( R.id.main_appbar_imv_go_to_mail );
        imvGoToMail.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view ) { processTouchToLinkEvents( view ); }
        } );

        imvGoToFacebook = findViewById( R.id.main_appbar_imv_go_to_facebook );
        imvGoToFacebook.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view ) { processTouchToLinkEvents( view ); }
        } );

        imvGoToTwitter = findViewById( R.id.main_appbar_imv_go_to_twitter );
        imvGoToTwitter.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view ) { processTouchToLinkEvents( view ); }
        } );

        imvGoToInstagram = findViewById( R.id.main_appbar_imv_go_to_instagram );
        imvGoToInstagram.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view ) { processTouchToLinkEvents( view ); }
        } );

        imvGoToContacts = findViewById( R.id.main_appbar_imv_go_to_contatos );
        imvGoToContacts.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view ) { processTouchToLinkEvents( view ); }
        } );

        imvGoToLocations = findViewById( R.id.main_appbar_imv_go_to_locations );
        imvGoToLocations.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view ) { processTouchToLinkEvents( view ); }
        } );

        imvGoToWhatsApp = findViewById( R.id.main_appbar_imv_go_to_whatsapp );
        imvGoToWhatsApp.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view ) { processTouchToLinkEvents( view ); }
        } );

        // These views belong to the NavigationView's first header and are looked up from that
        // header view, not from the activity content.
        navHeaderLilCategoria = navigationView.getHeaderView( 0 ).findViewById( R.id.nav_header_lil_categoria );
        navHeaderImvCategoria = navigationView.getHeaderView( 0 ).findViewById( R.id.nav_header_imv_categoria );
        navHeaderTxvDocumento = navigationView.getHeaderView( 0 ).findViewById( R.id.nav_header_txv_documento );
        navHeaderTxvMatricula = navigationView.getHeaderView( 0 ).findViewById( R.id.nav_header_txv_matricula );
        navHeaderTxvNome = navigationView.getHeaderView( 0 ).findViewById( R.id.nav_header_txv_nome );
        navHeaderTxvEndereco = navigationView.getHeaderView( 0 ).findViewById( R.id.nav_header_txv_endereco );

        Animation rotate = AnimationUtils.loadAnimation( MainActivity.this, R.anim.rotate_view );
        rotate.setRepeatCount( Animation.INFINITE );
        rotate.setRepeatMode( Animation.RESTART );
        rotate.start();

        // </editor-fold desc="========== Adicionando os ouvintes de seleção a navegação lateral. ==========">

        currentViewId = idleViewId = R.layout.layout_idle_content;

        // The screen declared in the activity layout is the first screen. currentViewId already
        // names the idle layout, so the first changeCurrentView removes this view like any later
        // screen.
        ViewGroup startChangeableLayout = findViewById( R.id.main_appbar_start_changeable_layout );

        currentView = startChangeableLayout;

        // <editor-fold desc="========== Iniciando o controlador principal ==========">
        try { MainController.getInstance().init( this, new MyHandler( false )
        {
            @Override
            public void handleMessage( Message msg )
            {
                // Notification routing waits until MainController reports success, because
                // manageNotificationIntents needs an active Vinculo and does nothing without one.
                if( msg.what == ResourceManagerStatusTypes.WHAT_OPERATION_OK || msg.what == ResourceManagerStatusTypes.WHAT_GETTING_DONE )
                {
                    manageNotificationIntents( MainActivity.this.getIntent() );
                }
            }
        } ); }
        catch ( Exception e ) { NortenexUtils.showErrorInfoDialogAndExecute( this, e.getMessage(), new Runnable()
        {
            // The Runnable given to the dialog helper finishes the activity. The catch does not
            // return, so the push setup and idle screen below still run after a failed init.
            @Override
            public void run() { finish(); }
        } ); }
        // </editor-fold desc="========== Iniciando o controlador principal. ==========">

        // <editor-fold desc="========== Inicializar o gerenciador de Push Notification ==========">

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete( Task<String> task) {
                // The token is only logged, and only when the task succeeded; a failure is
                // ignored.
                if ( task.isSuccessful( ))
                    Log.d( "TOKEN", task.getResult( ));
            }
        });

        // Subscribes this install to the topic named "all" on every onCreate. The returned Task is
        // not observed.
        FirebaseMessaging.getInstance().subscribeToTopic("all");

        // </editor-fold desc="========== Inicializar o gerenciador de Push Notification. =============">

        // <editor-fold desc="========== Mostrar a tela de ideal content ==========">
        IdleContentController activityController = new IdleContentController( this );
        // Kept as the current controller, so the first screen change releases it like any other.
        currentUsedGUIController = activityController;
        // Bound directly to the existing start layout rather than through changeCurrentView, so no
        // transition plays for the first screen.
        activityController.control( startChangeableLayout );
        // </editor-fold desc="========== Mostrar a tela de ideal content. ==========">
    }

    /**
     * Temporary exported files are deleted before the framework tears the activity down.
     */
    @Override
    protected void onDestroy() {
        // <editor-fold desc="========== Apagando os arquivos exportados ==========">
        NortenexUtils.deleteTempFiles();
        // </editor-fold desc="========== Apagando os arquivos exportados. ==========">
        super.onDestroy();
    }

    /**
     * A notification delivered to the running activity is routed like the launch intent. getIntent
     * is not replaced here, so it keeps returning the launch intent.
     */
    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        manageNotificationIntents( intent );
    }

    /**
     * Saves firstUpdate so that a recreated activity does not reopen the drawer or fire
     * APP_INITIALIZED a second time.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        outState.putBoolean( "firstUpdate", firstUpdate );
        super.onSaveInstanceState( outState );
    }

    /**
     * The scan screen's camera view follows the activity lifecycle. The cast holds because
     * changeCurrentView sets the layout id and the ScanCrachaController together.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if( currentViewId == R.layout.layout_scan_cracha )
            ( (ScanCrachaController)currentUsedGUIController ).resumeScanView();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if( currentViewId == R.layout.layout_scan_cracha )
            ( (ScanCrachaController)currentUsedGUIController ).stopScanView();
    }

    /**
     * Routes a notification tap to a screen. It does nothing without an intent, an active Vinculo,
     * extras or a non-empty link. If TO_VINCULO names a different matricula, it commits that
     * Vinculo and calls itself again from the handler with the same intent. For example, active
     * 123 and TO_VINCULO "456": the first pass commits 456 and the second pass finds a match and
     * opens the screen. Integer.parseInt throws NumberFormatException when TO_VINCULO is absent or
     * not numeric.
     */
    private void manageNotificationIntents( final Intent newIntent )
    {
        if( newIntent != null && MainController.getInstance().getVinculoAtivo() != null )
        {
            Bundle extras = newIntent.getExtras();

            if (extras != null) {

                // equals is called on the literal, so a missing type key yields null and fails the
                // test instead of throwing.
                if( "NOTIFICATION_TYPE_MESSAGE".equals( extras.getString( "NOTIFICATION_TYPE_KEY" ) ) ) {

                    String valor = extras.getString("MESSAGE_LINK_TO");

                    // An empty or missing link leaves the current screen unchanged.
                    if (valor != null && !valor.equals("")) {

                        if (valor.equals(LinkToViewsCodes.VIEW_ONDE_NEGOCIAR)) {
                            // The matricula is compared as text: the int becomes its decimal
                            // string and is matched exactly against the extra.
                            if (!String.valueOf(MainController.getInstance().getVinculoAtivo().getMatricula()).equals(extras.getString("TO_VINCULO"))) {
                                MainController.getInstance().setVinculoAtivoAndCommit(Integer.parseInt(extras.getString("TO_VINCULO")), new MyHandler(false) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        manageNotificationIntents( newIntent );
                                    }
                                });
                            } else {
                                // This branch checks the drawer item itself because it calls
                                // changeCurrentView directly. The Faturas branch relies on
                                // changeToFaturas, which checks its own item.
                                navigationView.setCheckedItem(R.id.nav_menu_negociar);
                                closeDrawer();
                                changeCurrentView(R.layout.layout_negociar_contatos,
                                        new NegociarContatosController(this),
                                        "Caema➩Onde Negociar");
                            }
                        } else if (valor.equals(LinkToViewsCodes.VIEW_FATURAS)) {
                            if (!String.valueOf(MainController.getInstance().getVinculoAtivo().getMatricula()).equals(extras.getString("TO_VINCULO"))) {
                                MainController.getInstance().setVinculoAtivoAndCommit(Integer.parseInt(extras.getString("TO_VINCULO")), new MyHandler(false) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        manageNotificationIntents( newIntent );
                                    }
                                });
                            } else {
                                closeDrawer();
                                changeToFaturas();
                            }
                        }
                    }
                }
                else if( "NOTIFICATION_TYPE_BIG_PICTURE".equals( extras.getString( "NOTIFICATION_TYPE_KEY" ) ) ) {

                    // Big-picture notifications keep their target under a different key but are
                    // routed exactly like message notifications above.
                    String valor = extras.getString("BIG_PICTURE_LINK_TO");

                    if (valor != null && !valor.equals("")) {

                        if (valor.equals(LinkToViewsCodes.VIEW_ONDE_NEGOCIAR)) {
                            if (!String.valueOf(MainController.getInstance().getVinculoAtivo().getMatricula()).equals(extras.getString("TO_VINCULO"))) {
                                MainController.getInstance().setVinculoAtivoAndCommit(Integer.parseInt(extras.getString("TO_VINCULO")), new MyHandler(false) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        manageNotificationIntents( newIntent );
                                    }
                                });
                            } else {
                                navigationView.setCheckedItem(R.id.nav_menu_negociar);
                                closeDrawer();
                                changeCurrentView(R.layout.layout_negociar_contatos,
                                        new NegociarContatosController(this),
                                        "Caema➩Onde Negociar");
                            }
                        } else if (valor.equals(LinkToViewsCodes.VIEW_FATURAS)) {
                            if (!String.valueOf(MainController.getInstance().getVinculoAtivo().getMatricula()).equals(extras.getString("TO_VINCULO"))) {
                                MainController.getInstance().setVinculoAtivoAndCommit(Integer.parseInt(extras.getString("TO_VINCULO")), new MyHandler(false) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        manageNotificationIntents( newIntent );
                                    }
                                });
                            } else {
                                closeDrawer();
                                changeToFaturas();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The activity handles no results itself; every request code is forwarded to MainController.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        MainController.getInstance().deliverIntentsResults( requestCode, resultCode, data );
    }

    /**
     * Back is handled in priority order: an open help overlay swallows it, an open drawer closes,
     * any non-idle screen returns to idle, and only on the idle screen does a confirmation dialog
     * offer to finish.
     */
    @Override
    public void onBackPressed()
    {
        if( isShowingHelp )
            return;

        if( drawerNavMenu.isDrawerOpen( GravityCompat.START ) )
            drawerNavMenu.closeDrawer( GravityCompat.START );

        else if( currentViewId != idleViewId )
            changeToIdleView();

        else
        {
            NortenexUtils.showOkCancelModalDialogAndExecute( this, "Sair", "Deseja fechar o aplicativo?", new Runnable()
            {
                @Override
                public void run() { finish(); }
            } );
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // The fade must be set right after super.finish to apply to this exit. Because finish is
        // overridden, every path that closes the activity, including dialog runnables, gets the
        // fade.
        this.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.main_menu, menu );
        return true;
    }

    /**
     * A new IdleContentController is built on each return. The drawer checks and
     * lastSelectedNavMenu are cleared so the drawer listeners have nothing to re-highlight.
     */
    public void changeToIdleView()
    {
        if( currentViewId != idleViewId ) {
            changeCurrentView( idleViewId, new IdleContentController( this ), "Caema" );
            NortenexUtils.unselectMenuChain( navigationView.getMenu() );
            lastSelectedNavMenu = null;
        }
    }

    /**
     * The varargs are copied into a mutable ArrayList because dismissal consumes the runnables by
     * removing them. The typed null cast picks the list overload; an untyped null would make the
     * call ambiguous between the two overloads.
     */
    public void showHelpAboutControl( final int idView, final Shape highLightShape, final String infoText, final String dismissText, final boolean targetTouchable, final Runnable...onDismiss )
    {
        if( onDismiss != null && onDismiss.length > 0 )
            showHelpAboutControl( idView, highLightShape, infoText, dismissText, targetTouchable, new ArrayList<Runnable>( Arrays.asList( onDismiss ) ) );
        else
            showHelpAboutControl( idView, highLightShape, infoText, dismissText, targetTouchable, (ArrayList< Runnable >)null );
    }

    /**
     * Shows a help overlay on a view of the activity. A missing view, or one that is INVISIBLE or
     * GONE, returns silently and its dismiss runnables never run. If the drawer is open, the
     * method waits for it to close and then calls itself again.
     */
    public void showHelpAboutControl( final int idView, final Shape highLightShape, final String infoText, final String dismissText, final boolean targetTouchable, final ArrayList< Runnable > onDismiss )
    {
        final View view = findViewById( idView );
        if( view == null || view.getVisibility() != View.VISIBLE )
            return;

        // The one-shot listener removes itself before recursing, so a later drawer close does not
        // show the same overlay twice.
        if( drawerNavMenu.isDrawerOpen( GravityCompat.START ) )
        {
            drawerNavMenu.addDrawerListener( new DrawerLayout.SimpleDrawerListener()
            {
                @Override
                public void onDrawerClosed( View drawerView )
                {
                    drawerNavMenu.removeDrawerListener( this );
                    showHelpAboutControl( idView, highLightShape, infoText, dismissText, targetTouchable, onDismiss );
                }
            } );
            closeDrawer();
        }
        else
        {
            // The overlay appears 200 ms after show. targetTouchable decides whether taps reach
            // the highlighted view.
            new MaterialShowcaseView.Builder( MainActivity.this )
                    .setTarget( view )
                    .setShape( highLightShape )
                    .setDismissText( dismissText )
                    .setContentText( infoText )
                    .renderOverNavigationBar()
                    .setDelay( 200 )
                    .setMaskColour( getResources().getColor( R.color.more_transparent_black ) )
                    .setContentTextColor( getResources().getColor( R.color.white ) )
                    .setDismissTextColor( getResources().getColor( R.color.white ) )
                    .setDismissStyle( Typeface.DEFAULT_BOLD )
                    .setTargetTouchable( targetTouchable )
                    .setListener( new IShowcaseListener()
                    {
                        @Override
                        public void onShowcaseDisplayed( MaterialShowcaseView materialShowcaseView )
                        {
                            isShowingHelp = true;
                        }

                        @Override
                        public void onShowcaseDismissed( MaterialShowcaseView materialShowcaseView )
                        {
                            isShowingHelp = false;
                            // Runnables run in list order, and each is removed before it runs, so
                            // none runs twice. A runnable may show the next help step, which makes
                            // a chained tour. Null entries are skipped.
                            if( onDismiss != null )
                                while( onDismiss != null && onDismiss.size() > 0 )
                                {
                                    Runnable r = onDismiss.remove( 0 );
                                    if( r != null )
                                        r.run();
                                }
                        }
                    } )
                    .show();
        }
    }

    /**
     * Same conversion as the view-help overload, routed to the menu overload.
     */
    public void showHelpAboutMenu( final int idMenu, final Shape highLightShape, final String infoText, final String dismissText, final boolean targetTouchable, final Runnable...onDismiss )
    {
        if( onDismiss != null && onDismiss.length > 0 )
            showHelpAboutMenu( idMenu, highLightShape, infoText, dismissText, targetTouchable, new ArrayList<Runnable>( Arrays.asList( onDismiss ) ) );
        else
            showHelpAboutMenu( idMenu, highLightShape, infoText, dismissText, targetTouchable, (ArrayList< Runnable >)null );
    }

    /**
     * Shows a help overlay on the drawer or one of its items, and needs the drawer open: when it
     * is closed, the drawer is opened and the method calls itself again from onDrawerOpened. The
     * main_nav_view id highlights the whole NavigationView. Any other id is highlighted directly
     * when its item is visible; otherwise the list first scrolls to the position taken from
     * navMenuItemPositionHashMap.
     */
    public void showHelpAboutMenu( final int idMenu, final Shape highLightShape, final String infoText, final String dismissText, final boolean targetTouchable, final ArrayList< Runnable > onDismiss )
    {
        if( drawerNavMenu.isDrawerOpen( GravityCompat.START ) )
        {
            // The NavigationView is the target here rather than a single menu item view.
            if ( idMenu == R.id.main_nav_view )
            {
                new MaterialShowcaseView.Builder( MainActivity.this )
                        .setTarget( navigationView )
                        .setShape( highLightShape )
                        .setDismissText( dismissText )
                        .setContentText( infoText )
                        .renderOverNavigationBar()
                        .setDelay( 200 )
                        .setMaskColour( getResources().getColor( R.color.more_transparent_black ) )
                        .setContentTextColor( getResources().getColor( R.color.white ) )
                        .setDismissTextColor( getResources().getColor( R.color.white ) )
                        .setDismissStyle( Typeface.DEFAULT_BOLD )
                        .setTargetTouchable( targetTouchable )
                        .setListener( new IShowcaseListener()
                        {
                            @Override
                            public void onShowcaseDisplayed( MaterialShowcaseView materialShowcaseView )
                            {
                                isShowingHelp = true;
                            }

                            @Override
                            public void onShowcaseDismissed( MaterialShowcaseView materialShowcaseView )
                            {
                                isShowingHelp = false;
                                if ( onDismiss != null )
                                    while ( onDismiss != null && onDismiss.size() > 0 )
                                    {
                                        Runnable r = onDismiss.remove( 0 );
                                        if ( r != null )
                                            r.run();
                                    }
                            }
                        } )
                        .show();
            }
            else
            {
                // For an item the helper reports as not visible, the item list is cast to
                // NavigationMenuView, taken as the NavigationView's first child. It is scrolled to
                // the mapped position, and the overlay waits for that scroll to settle.
                if( !NortenexUtils.isVisible( navigationView.findViewById( idMenu ) ) )
                {
                    ( (NavigationMenuView)navigationView.getChildAt( 0 ) ).addOnScrollListener( new RecyclerView.OnScrollListener()
                    {
                        @Override
                        public void onScrollStateChanged( RecyclerView recyclerView, int newState )
                        {
                            // Once scrolling goes idle, the listener removes itself and looks the
                            // item view up again, because that view may only have been bound by
                            // the scroll.
                            if( newState == RecyclerView.SCROLL_STATE_IDLE )
                            {
                                recyclerView.removeOnScrollListener( this );
                                new MaterialShowcaseView.Builder( MainActivity.this )
                                        .setTarget( navigationView.findViewById( idMenu ) )
                                        .setShape( highLightShape )
                                        .setDismissText( dismissText )
                                        .setContentText( infoText )
                                        .renderOverNavigationBar()
                                        .setDelay( 200 )
                                        .setMaskColour( getResources().getColor( R.color.more_transparent_black ) )
                                        .setContentTextColor( getResources().getColor( R.color.white ) )
                                        .setDismissTextColor( getResources().getColor( R.color.white ) )
                                        .setDismissStyle( Typeface.DEFAULT_BOLD )
                                        .setTargetTouchable( targetTouchable )
                                        .setListener( new IShowcaseListener()
                                        {
                                            @Override
                                            public void onShowcaseDisplayed( MaterialShowcaseView materialShowcaseView )
                                            {
                                                isShowingHelp = true;
                                            }

                                            @Override
                                            public void onShowcaseDismissed( MaterialShowcaseView materialShowcaseView )
                                            {
                                                isShowingHelp = false;
                                                if( onDismiss != null )
                                                    while( onDismiss != null && onDismiss.size() > 0 )
                                                    {
                                                        Runnable r = onDismiss.remove( 0 );
                                                        if( r != null )
                                                            r.run();
                                                    }
                                            }
                                        } )
                                        .show();
                            }
                        }
                    } );
                    ( (NavigationMenuView)navigationView.getChildAt( 0 ) ).smoothScrollToPosition( navMenuItemPositionHashMap.get( idMenu ) );
                }
                else
                {
                    new MaterialShowcaseView.Builder( MainActivity.this )
                            .setTarget( navigationView.findViewById( idMenu ) )
                            .setShape( highLightShape )
                            .setDismissText( dismissText )
                            .setContentText( infoText )
                            .renderOverNavigationBar()
                            .setDelay( 200 )
                            .setMaskColour( getResources().getColor( R.color.more_transparent_black ) )
                            .setContentTextColor( getResources().getColor( R.color.white ) )
                            .setDismissTextColor( getResources().getColor( R.color.white ) )
                            .setDismissStyle( Typeface.DEFAULT_BOLD )
                            .setTargetTouchable( targetTouchable )
                            .setListener( new IShowcaseListener()
                            {
                                @Override
                                public void onShowcaseDisplayed( MaterialShowcaseView materialShowcaseView )
                                {
                                    isShowingHelp = true;
                                }

                                @Override
                                public void onShowcaseDismissed( MaterialShowcaseView materialShowcaseView )
                                {
                                    isShowingHelp = false;
                                    if( onDismiss != null )
                                        while( onDismiss != null && onDismiss.size() > 0 )
                                        {
                                            Runnable r = onDismiss.remove( 0 );
                                            if( r != null )
                                                r.run();
                                        }
                                }
                            } )
                            .show();
                }
            }
        }
        else
        {
            // One-shot listener: it detaches before recursing, so later drawer openings do not
            // replay this help step.
            drawerNavMenu.addDrawerListener( new DrawerLayout.SimpleDrawerListener()
            {
                @Override
                public void onDrawerOpened( View drawerView )
                {
                    drawerNavMenu.removeDrawerListener( this );
                    showHelpAboutMenu( idMenu, highLightShape, infoText, dismissText, targetTouchable, onDismiss );
                }
            } );
            openDrawer();
        }
    }

    /**
     * Optionally opens the drawer, then scrolls the item list to position 0 only if isDrawerOpen
     * reports the drawer open at that moment.
     */
    public void scrollNavigationBarToTop( boolean openDrawer )
    {
        if( openDrawer )
            openDrawer();
        if ( drawerNavMenu.isDrawerOpen(GravityCompat.START) )
            ( (NavigationMenuView)navigationView.getChildAt( 0 ) ).smoothScrollToPosition( 0 );
    }

    /**
     * Same as scrollNavigationBarToTop, but targets position 9999.
     */
    public void scrollNavigationBarToBottom( boolean openDrawer )
    {
        if( openDrawer )
            openDrawer();
        if ( drawerNavMenu.isDrawerOpen(GravityCompat.START) )
            ( (NavigationMenuView)navigationView.getChildAt( 0 ) ).smoothScrollToPosition( 9999 );
    }

    /**
     * Used when a screen is opened from code rather than from the drawer. The target item is
     * checked and the previous item unchecked by hand, since NavigationView only checks items the
     * user taps. It does nothing if the screen is already shown.
     */
    public void changeToAcompanharServicosView()
    {
        if( currentViewId != R.layout.layout_acompanhar_servico )
        {
            changeCurrentView( R.layout.layout_acompanhar_servico, new AcompanharServicoController( this ), "Caema➩Acompanhar Serviços" );

            MenuItem mi = navigationView.getMenu().findItem( R.id.nav_menu_acompanhar_servico );
            mi.setChecked( true );
            if( lastSelectedNavMenu != null )
                lastSelectedNavMenu.setChecked( false );

            lastSelectedNavMenu = mi;
        }
    }

    /**
     * Same pattern as changeToAcompanharServicosView, for the Faturas screen and its drawer item.
     */
    public void changeToFaturas() {
        if (currentViewId != R.layout.layout_faturas_e_2_via) {

            changeCurrentView(R.layout.layout_faturas_e_2_via, new FaturasController(MainActivity.this), "Caema➩2ª Via");

            MenuItem mi = navigationView.getMenu().findItem(R.id.nav_menu_faturas);
            mi.setChecked(true);
            if (lastSelectedNavMenu != null)
                lastSelectedNavMenu.setChecked(false);

            lastSelectedNavMenu = mi;

        }
    }

    /**
     * Unlike the drawer path, which builds the controller with no extra arguments, this passes the
     * Imovel and the two document flags to AtualizarCadastroController.
     */
    public void changeToAtualizarCadstroView( Imovel imovel, boolean docFocusIsCnpj, boolean redirImovelHadDocBefore ) {
        if (currentViewId != R.layout.layout_atualizacao_cadastro)
        {
            changeCurrentView(R.layout.layout_atualizacao_cadastro,
                    new AtualizarCadastroController(this, imovel, docFocusIsCnpj, redirImovelHadDocBefore),
                    "Caema➩Atualizar Dados");

            MenuItem mi = navigationView.getMenu().findItem(R.id.nav_menu_atualizar_cadastro);
            mi.setChecked(true);
            if (lastSelectedNavMenu != null)
                lastSelectedNavMenu.setChecked(false);

            lastSelectedNavMenu = mi;
        }
    }

    /**
     * The Vincular screen has no drawer item, so all checks are cleared. The drawer is closed in
     * both branches, so tapping the entry while already on the screen still dismisses it.
     */
    public void changeToVincular( )
    {
        if( currentViewId != R.layout.layout_vincular )
        {
            NortenexUtils.unselectMenuChain( navigationView.getMenu() );
            lastSelectedNavMenu = null;
            changeCurrentView( R.layout.layout_vincular, new VincularController( MainActivity.this ), "Caema➩Imóveis" );
            drawerNavMenu.closeDrawer( GravityCompat.START );
        }
        else
            drawerNavMenu.closeDrawer( GravityCompat.START );
    }

    /**
     * The suggestions entry opens a mail composer through ACTION_SENDTO with a mailto URI and
     * returns true. The rating and sharing entries call their helpers and then fall through to
     * super, like any other id.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        if( id == R.id.main_options_menu_sugestoes )
        {
            Intent intent = new Intent( Intent.ACTION_SENDTO );
            intent.setData( Uri.parse( "mailto:" + getString( R.string.CAEMA_MAIL ) ));
            intent.putExtra( Intent.EXTRA_SUBJECT, "Sugestão para o aplicativo CAEMA" );
            startActivity( intent );
            return true;
        }
        else if( id == R.id.main_options_menu_avaliar )
        {
            NortenexUtils.openAppRating( this );
        }
        else if( id == R.id.main_options_menu_indicar )
        {
            NortenexUtils.shareApp( this );
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * One branch per drawer item. Screen items change the screen unless it is already shown and
     * remember the item as lastSelectedNavMenu. Returning true lets NavigationView check the
     * tapped item. Items that open dialogs or external pages uncheck themselves and return false,
     * so no item stays highlighted for them.
     */
    @Override
    public boolean onNavigationItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        if( id == R.id.nav_menu_negociar )
        {
            if( currentViewId != R.layout.layout_negociar_contatos )
            {
                changeCurrentView( R.layout.layout_negociar_contatos, new NegociarContatosController( this ), "Caema➩Onde Negociar" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_vinculos )
        {
            if( currentViewId != R.layout.layout_vinculos )
            {
                changeCurrentView( R.layout.layout_vinculos, new VinculosController( MainActivity.this ), "Caema➩Vinculos" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_atualizar_cadastro )
        {
            if( currentViewId != R.layout.layout_atualizacao_cadastro )
            {
                changeCurrentView( R.layout.layout_atualizacao_cadastro, new AtualizarCadastroController( this ), "Caema➩Atualizar Dados" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_faturas )
        {
            if( currentViewId != R.layout.layout_faturas_e_2_via )
            {
                changeCurrentView( R.layout.layout_faturas_e_2_via, new FaturasController( MainActivity.this ), "Caema➩2ª Via" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_historico_consumo )
        {
            if( currentViewId != R.layout.layout_historico_consumo )
            {
                changeCurrentView( R.layout.layout_historico_consumo, new HistoricoConsumoController( this ), "Caema➩Consumos" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_sol_servico )
        {
            // Several items share the solicitar_servico layout with different controller modes, so
            // the mode is compared too. For example, showing that layout in
            // MODE_INFORMAR_VAZAMENTO and tapping this item gives equal layouts but different
            // modes, so a new controller in MODE_SOLICITAR_SERVICO is bound. In the same mode
            // nothing happens.
            if( currentViewId != R.layout.layout_solicitar_servico ||
                    ( currentUsedGUIController instanceof SolicitarServicoController &&
                   ( (SolicitarServicoController)currentUsedGUIController ).getControlMode() != SolicitarServicoController.MODE_SOLICITAR_SERVICO ) )
            {
                changeCurrentView( R.layout.layout_solicitar_servico, new SolicitarServicoController( this, SolicitarServicoController.MODE_SOLICITAR_SERVICO ), "Caema➩Serviço" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_solicitar_religacao )
        {
            if( currentViewId != R.layout.layout_solicitar_servico ||
                    ( currentUsedGUIController instanceof SolicitarServicoController &&
                    ( (SolicitarServicoController)currentUsedGUIController ).getControlMode() != SolicitarServicoController.MODE_SOLICITAR_RELIGACAO ) )
            {
                changeCurrentView( R.layout.layout_solicitar_servico, new SolicitarServicoController( this, SolicitarServicoController.MODE_SOLICITAR_RELIGACAO ), "Caema➩Religação" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_acompanhar_servico )
        {
            if( currentViewId != R.layout.layout_acompanhar_servico )
            {
                changeCurrentView( R.layout.layout_acompanhar_servico, new AcompanharServicoController( this ), "Caema➩Acompanhar Serviços" );
                lastSelectedNavMenu = item;
            }
        }
            else if( id == R.id.nav_menu_scan_cracha )
        {
            if( currentViewId != R.layout.layout_scan_cracha )
            {
                changeCurrentView( R.layout.layout_scan_cracha, new ScanCrachaController( this ), "Caema➩Escanear Crachá" );
                lastSelectedNavMenu = item;
            }
        }
            if( id == R.id.nav_menu_denunciar )
        {
            if( currentViewId != R.layout.layout_solicitar_servico ||
                   ( currentUsedGUIController instanceof SolicitarServicoController &&
                   ( (SolicitarServicoController)currentUsedGUIController ).getControlMode() != SolicitarServicoController.MODE_DENUNCIAR_FRAUDE ) )
            {
                changeCurrentView( R.layout.layout_solicitar_servico, new SolicitarServicoController( this, SolicitarServicoController.MODE_DENUNCIAR_FRAUDE ), "Caema➩Denunciar" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_informar_vazamento )
        {
            if( currentViewId != R.layout.layout_solicitar_servico ||
                    ( currentUsedGUIController instanceof SolicitarServicoController &&
                    ( (SolicitarServicoController)currentUsedGUIController ).getControlMode() != SolicitarServicoController.MODE_INFORMAR_VAZAMENTO ) )
            {
                changeCurrentView( R.layout.layout_solicitar_servico, new SolicitarServicoController( this, SolicitarServicoController.MODE_INFORMAR_VAZAMENTO ), "Caema➩Vazamento" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_informar_falta__de_agua )
        {
            if( currentViewId != R.layout.layout_solicitar_servico ||
                    ( currentUsedGUIController instanceof SolicitarServicoController &&
                    ( (SolicitarServicoController)currentUsedGUIController ).getControlMode() != SolicitarServicoController.MODE_INFORMAR_FALTA_DE_AGUA ) )
            {
                changeCurrentView( R.layout.layout_solicitar_servico, new SolicitarServicoController( this, SolicitarServicoController.MODE_INFORMAR_FALTA_DE_AGUA ), "Caema➩Falta de Água" );
                lastSelectedNavMenu = item;
            }
        }
            else if( id == R.id.nav_menu_informar_asfalto_quebrado )
        {
            if( currentViewId != R.layout.layout_solicitar_servico ||
                    ( currentUsedGUIController instanceof SolicitarServicoController &&
                    ( (SolicitarServicoController)currentUsedGUIController ).getControlMode() != SolicitarServicoController.MODE_INFORMAR_ASFALTO_QUEBRADO ) )
            {
                changeCurrentView( R.layout.layout_solicitar_servico, new SolicitarServicoController( this, SolicitarServicoController.MODE_INFORMAR_ASFALTO_QUEBRADO ), "Caema➩Asfalto Quebrado" );
                lastSelectedNavMenu = item;
            }
        }
            else if( id == R.id.nav_menu_pagar_com_cartao )
        {
            // The external page is opened only after the user confirms. The item is unchecked and
            // false is returned, so the drawer highlight stays on the current screen.
            NortenexUtils.showOkCancelModalDialogAndExecute( this,"Redirecionamento", "Para finalizar a operação você será redirecionado para página da CAEMA.", new Runnable()
            {
                @Override
                public void run() {
                    MainController.getInstance().startActionIntent(getString(R.string.PAGAMENTO_CARTAO_LINK));
                }
            });
            item.setChecked(false);
            drawerNavMenu.closeDrawer( GravityCompat.START );

            return false;
        }
            else if( id == R.id.nav_menu_perguntas_frequentes )
        {
            // The dialog is sized from the shown screen's height: a 1000 px content view gives
            // 700. The int cast truncates any fraction.
            String url = getString( R.string.PERGUNTAS_FREQUENTES_LINK );

            NortenexUtils.showWebViewInfoDialog( this, "Perguntas Frequentes", null, url, (int)( currentView.getHeight() * 0.7 ) );

            drawerNavMenu.closeDrawer( GravityCompat.START );

            return false;
        }
            else if( id == R.id.nav_menu_agendar_atendimento )
        {
            NortenexUtils.showOkCancelModalDialogAndExecute( this,"Redirecionamento", "Para finalizar a operação você será redirecionado para a página do sistema de agendamento de atendimento da CAEMA.", new Runnable()
            {
                @Override
                public void run() {
                    MainController.getInstance().startActionIntent(getString(R.string.LINK_AGENDAR_ATENDIMENTO));
                }
            });
            item.setChecked(false);
            drawerNavMenu.closeDrawer( GravityCompat.START );

            return false;
        }
        else if( id == R.id.nav_menu_cnd )
        {
            // Reads the active Vinculo's Imovel. If both values are 0.0 or less, Faturas opens at
            // once; if either is above zero, for example 12.5, an info dialog comes first and its
            // button opens Faturas. This branch needs an active Vinculo with a loaded Imovel.
            if( MainController.getInstance().getVinculoAtivo().getImovel().getValorCaema() > 0.0D ||
                MainController.getInstance().getVinculoAtivo().getImovel().getValorCobranca() > 0.0D )
            {
                NortenexUtils.showInfoModalDialogAndExecute( this, "Informação", "Este imóvel possui débitos e por isso não pode retirar Certidão Negativa de Débitos.", "Consultar", new Runnable()
                {
                    @Override
                    public void run() {
                        MainController.getInstance().goToFaturas( false);
                    }
                } );
            }
            else
                MainController.getInstance().goToFaturas( false );
        }
        else if( id == R.id.nav_menu_simular_fatura )
        {
            if( currentViewId != R.layout.layout_simular_fatura )
            {
                changeCurrentView( R.layout.layout_simular_fatura, new SimularFaturaController( this ), "Caema➩Simular Consumo" );
                lastSelectedNavMenu = item;
            }
        }
        else if( id == R.id.nav_menu_alterar_dia_vencimento )
        {
            if( currentViewId != R.layout.layout_alterar_dia_vencimento )
            {
                changeCurrentView( R.layout.layout_alterar_dia_vencimento, new AlterarDiaVencimentoController( this ), "Caema➩Alterar Vencimento" );
                lastSelectedNavMenu = item;
            }
        }

        // Every branch that reaches this point closes the drawer, including taps on the screen
        // already shown.
        drawerNavMenu.closeDrawer( GravityCompat.START );
        return true;
    }

    /**
     * Guarded so that calling it with the drawer already open does nothing.
     */
    public void openDrawer()
    {
        if( !drawerNavMenu.isDrawerOpen( GravityCompat.START ) )
            drawerNavMenu.openDrawer( GravityCompat.START );
    }

    public void closeDrawer()
    {
        if( drawerNavMenu.isDrawerOpen( GravityCompat.START ) )
            drawerNavMenu.closeDrawer( GravityCompat.START );
    }

    /**
     * Swaps the content screen. beginDelayedTransition captures the current state before any
     * change, then the old screen is hidden and the new layout is inflated and added at full size.
     * The old controller is released before the new one is bound, and the old view is removed when
     * the transition ends. A null controller leaves the screen without one, and a null title keeps
     * the current title.
     */
    public void changeCurrentView( final int newViewId, GUIController nextGUIController, final String newTitle )
    {
        final ViewGroup lastCurrentView = currentView;

        // The listener captures this call's old view and detaches itself at the end, so the shared
        // transition does not collect listeners across changes.
        changeViewTransition.addListener( new TransitionListenerAdapter()
        {
            @Override
            public void onTransitionStart( Transition transition )
            {
                changeViewTransitionRunning = true;
            }

            @Override
            public void onTransitionEnd( Transition transition )
            {
                // removeViewInLayout drops the old screen without requesting a fresh layout pass
                // of its own, once the fade and slide have finished.
                rootChangeableLayout.removeViewInLayout( lastCurrentView );
                changeViewTransition.removeListener( this );
                changeViewTransitionRunning = false;
            }
        } );

        // Must come before the visibility change and addView below; the framework records the
        // start state here and animates the differences on the next frame.
        TransitionManager.beginDelayedTransition( rootChangeableLayout, changeViewTransition );

        currentView.setVisibility( View.GONE );
        currentViewId = newViewId;
        // Inflating with a null root ignores the layout root's own layout params, so the
        // MATCH_PARENT params below are the ones applied.
        currentView = (ViewGroup)getLayoutInflater().inflate( currentViewId, null );

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        rootChangeableLayout.addView( currentView, params );

        // The old controller is released before the new one binds, so the two never control views
        // at the same time.
        if( currentUsedGUIController != null )
            currentUsedGUIController.uncontrol();
            currentUsedGUIController = nextGUIController;

        if( currentUsedGUIController != null)
            currentUsedGUIController.control( currentView );

        // A null title keeps whatever title the toolbar shows now.
        if( newTitle != null )
            setTitle( newTitle );

        rootChangeableLayout.invalidate();
    }

    /**
     * Performs the same steps as changeToVincular; the View argument is not read.
     */
    public void processClick( View view )
    {
        if( currentViewId != R.layout.layout_vincular )
        {
            NortenexUtils.unselectMenuChain( navigationView.getMenu() );
            lastSelectedNavMenu = null;
            changeCurrentView( R.layout.layout_vincular, new VincularController( MainActivity.this ), "Caema➩Imóveis" );
            drawerNavMenu.closeDrawer( GravityCompat.START );
        }
        else
            drawerNavMenu.closeDrawer( GravityCompat.START );
    }

    /**
     * Dispatches by view identity. Mail views build a mailto intent. Each social icon checks
     * whether its app package is installed and opens the app page if so, or a web page if not.
     * Locations and contacts change the screen in place and leave the intent null, so nothing is
     * launched for them.
     */
    public void processTouchToLinkEvents( View view )
    {
        Intent intent = null;

        if( view == mainTxvSugestoes )
        {
            intent = new Intent( Intent.ACTION_SENDTO );
            intent.setData( Uri.parse( "mailto:" + getString( R.string.CAEMA_MAIL ) ));
            intent.putExtra( Intent.EXTRA_SUBJECT, "Sugestão para o aplicativo CAEMA" );
        }
        else if( view == imvGoToMail )
        {
            intent = new Intent( Intent.ACTION_SENDTO );
            intent.setData( Uri.parse( "mailto:" + getString( R.string.ATENDIMENTO_MAIL ) ));
        }
        else if( view == imvGoToFacebook )
        {
            try
            {
                // getPackageInfo throws NameNotFoundException when the package is not installed;
                // the catch then builds the web intent instead.
                getApplicationContext().getPackageManager().getPackageInfo( getString( R.string.FACEBOOK_PACKAGE_NAME ), 0 );
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.FACEBOOK_APP_COMAND_TO_OPEN_PAGE ) + getString( R.string.FACEBOOK_PAGE ) ) );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            }
            catch (Exception e)
            {
                // This fallback uses the page string alone, while the two branches below prefix it
                // with a site string.
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.FACEBOOK_PAGE ) ) );
            }
        }
        else if( view == imvGoToTwitter )
        {
            try
            {
                getPackageManager().getPackageInfo( getString( R.string.TWITTER_PACKAGE_NAME ), 0 );
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.TWITTER_APP_COMAND_TO_OPEN_PAGE ) + getString( R.string.TWITTER_PAGE ) ) );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            }
            catch (Exception e)
            {
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.TWITTER_SITE ) + getString( R.string.TWITTER_PAGE ) ) );
            }
        }
        else if( view == imvGoToInstagram )
        {
            try
            {
                getPackageManager().getPackageInfo( getString( R.string.INSTAGRAM_PACKAGE_NAME ), 0 );
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.INSTAGRAM_APP_COMAND_TO_OPEN_PAGE ) + getString( R.string.INSTAGRAM_PAGE ) ) );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            }
            catch ( Exception e )
            {
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.INSTAGRAM_SITE ) + getString( R.string.INSTAGRAM_PAGE ) ) );
            }
        }
        else if( view == imvGoToLocations )
        {
            // These screens have no drawer item, so the checks are cleared and lastSelectedNavMenu
            // is nulled before the change.
            if( currentViewId != R.layout.layout_lojas_atendimento )
            {
                NortenexUtils.unselectMenuChain(navigationView.getMenu());
                lastSelectedNavMenu = null;
                changeCurrentView(R.layout.layout_lojas_atendimento, new LojasDeAtendimentoController(MainActivity.this), "Caema➩Gerências");
            }
        }
        else if( view == imvGoToContacts )
        {
            if( currentViewId != R.layout.layout_contatos )
            {
                NortenexUtils.unselectMenuChain( navigationView.getMenu() );
                lastSelectedNavMenu = null;
                changeCurrentView( R.layout.layout_contatos, new ContatosController( MainActivity.this ), "Caema➩Contatos" );
            }
        }
        else if( view == imvGoToWhatsApp )
        {
            intent = new Intent( Intent.ACTION_VIEW );
            intent.setData( Uri.parse( getString( R.string.WHATSAPP_LINK ) ) );
        }

        // Counts the activities that can handle the intent: more than one shows a chooser, exactly
        // one launches directly, and none shows an error dialog. For example, two installed mail
        // apps bring up the chooser.
        if( intent != null )
        {
            PackageManager packageManager = getPackageManager();
            intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            // Flag value 0 asks for every matching activity, not just the default ones.
            List activities = packageManager.queryIntentActivities( intent, 0 );
            int qtdResolve = activities.size();
            if( qtdResolve > 1 )
                startActivity( Intent.createChooser( intent, "Escolha como executar a ação." ));
            else if( qtdResolve == 1 )
                startActivity( intent );
            else
                NortenexUtils.showErrorInfoDialog( this, getString( R.string.NO_APP_TO_REDIRECT ) );
        }
    }

    /**
     * Same mailto launch as the mail-icon branch of processTouchToLinkEvents, offered as a public
     * entry point.
     */
    public void goToEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + getString(R.string.ATENDIMENTO_MAIL)));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List activities = getPackageManager().queryIntentActivities(intent, 0);
        int qtdResolve = activities.size();
        if (qtdResolve > 1)
            startActivity(Intent.createChooser(intent, "Escolha como executar a ação."));
        else if (qtdResolve == 1)
            startActivity(intent);
        else
            NortenexUtils.showErrorInfoDialog(this, getString(R.string.NO_APP_TO_REDIRECT));
    }

    /**
     * Same resolve-count launch as above for the WhatsApp link, but without the URI permission
     * flags.
     */
    public void goToWhatsApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.WHATSAPP_LINK)));
        int qtdResolve = getPackageManager().queryIntentActivities(intent, 0).size();
        if (qtdResolve > 1)
            startActivity(Intent.createChooser(intent, "Escolha como executar a ação."));
        else if (qtdResolve == 1)
            startActivity(intent);
        else
            NortenexUtils.showErrorInfoDialog(this, getString(R.string.NO_APP_TO_REDIRECT));
    }


    /**
     * Reflects the active Vinculo's state in the app bar and drawer on the UI thread, so it may be
     * called from any thread. Four states are handled: syncing, active with an Imovel, active
     * without an Imovel, and no active Vinculo. After that, the first call only schedules the
     * drawer opening and the APP_INITIALIZED event.
     */
    public void vinculoChanged( final Vinculo vinculoAtivo, final boolean sincronizandoVinculo )
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The sync flag takes precedence: while syncing, the Vinculo argument is not
                // examined at all.
                if( !sincronizandoVinculo ) {
                    if (vinculoAtivo != null) {
                        // The current screen is told about the change before the header is
                        // refreshed.
                        if (currentUsedGUIController != null)
                            currentUsedGUIController.onVinculoChanged();

                        // Stops the sync rotation started in the syncing branch below.
                        navHeaderLilCategoria.clearAnimation();
                        navHeaderLilCategoria.setAnimation(null);

                        Imovel imovel = vinculoAtivo.getImovel();
                        if (imovel != null) {
                            mainTxvMatriculaAtual.setVisibility(View.GONE);

                            mainSpnVinculoAtual.setVisibility(View.VISIBLE);

                            List<Vinculo> vinculos = MainController.getInstance().getVinculosAsList();

                            updateSpinner(vinculos);

                            // On touch, the full Vinculo data is loaded lazily and the spinner
                            // refreshed when it arrives. Once everything is populated, the
                            // listener removes itself.
                            mainSpnVinculoAtual.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (!MainController.getInstance().isAllVinculosPopulated())
                                        MainController.getInstance().getVinculosPopulated(new MyHandler(false) {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                List<Vinculo> vinculos = MainController.getInstance().getVinculosAsList();
                                                updateSpinner(vinculos);
                                            }
                                        });
                                    else
                                        mainSpnVinculoAtual.setOnTouchListener(null);
                                    // Returning false lets the spinner handle the touch as usual,
                                    // so it still opens its drop-down.
                                    return false;
                                }
                            });

                            mainTxvMatriculaAtual.setText("MATRICULA ATUAL: " + vinculoAtivo.getMatricula());
                            mainTxvMatriculaAtual.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                            mainTxvMatriculaAtual.setOnClickListener(null);

                            String categoria = imovel.getCategoria();
                            // A null or blank category shows the error icon. The two known
                            // categories are matched against string resources, and any other value
                            // shows the industry icon.
                            if (categoria == null || categoria.trim().equals(""))
                                navHeaderImvCategoria.setImageResource(R.mipmap.ic_error_icon);
                            else if (categoria.equals(getString(R.string.imovel_categoria_residencial)))
                                navHeaderImvCategoria.setImageResource(R.mipmap.ic_home);
                            else if (categoria.equals(getString(R.string.imovel_categoria_comercial)))
                                navHeaderImvCategoria.setImageResource(R.mipmap.ic_commerce);
                            else
                                navHeaderImvCategoria.setImageResource(R.mipmap.ic_industry);

                            // The document is masked according to its type; any other type is
                            // shown as stored.
                            if (vinculoAtivo.getDocType() == Vinculo.CPF)
                                navHeaderTxvDocumento.setText(NortenexUtils.maskToCPF(vinculoAtivo.getDocumento(), MainActivity.this));
                            else if (vinculoAtivo.getDocType() == Vinculo.CNPJ)
                                navHeaderTxvDocumento.setText(NortenexUtils.maskToCNPJ(vinculoAtivo.getDocumento(), MainActivity.this));
                            else
                                navHeaderTxvDocumento.setText(vinculoAtivo.getDocumento());

                            navHeaderTxvMatricula.setText(String.valueOf(vinculoAtivo.getMatricula()));
                            navHeaderTxvNome.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                            navHeaderTxvNome.setText(imovel.getNome());
                            navHeaderTxvNome.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                            navHeaderTxvEndereco.setText(NortenexUtils.extractEnderecoFromImovel(imovel));

                            navigationView.getMenu().setGroupEnabled(R.id.nav_menu_grp_com_matricula, true);

                            // Religação is enabled only when the water situation is exactly
                            // "CORTADO"; getSitAgua must not return null here.
                            navigationView.getMenu().findItem(R.id.nav_menu_solicitar_religacao).setEnabled(imovel.getSitAgua().equals("CORTADO"));
                        } else {
                            mainTxvMatriculaAtual.setVisibility(View.VISIBLE);

                            mainSpnVinculoAtual.setVisibility(View.GONE);

                            mainTxvMatriculaAtual.setText(getResources().getString(R.string.no_conection));
                            mainTxvMatriculaAtual.setOnClickListener(null);

                            navHeaderImvCategoria.setImageResource(R.mipmap.ic_no_conection);

                            if (vinculoAtivo.getDocType() == Vinculo.CPF)
                                navHeaderTxvDocumento.setText(NortenexUtils.maskToCPF(vinculoAtivo.getDocumento(), MainActivity.this));
                            else if (vinculoAtivo.getDocType() == Vinculo.CNPJ)
                                navHeaderTxvDocumento.setText(NortenexUtils.maskToCNPJ(vinculoAtivo.getDocumento(), MainActivity.this));
                            else
                                navHeaderTxvDocumento.setText(vinculoAtivo.getDocumento());

                            navHeaderTxvMatricula.setText(String.valueOf(vinculoAtivo.getMatricula()));
                            navHeaderTxvNome.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.red));
                            navHeaderTxvNome.setText(getResources().getString(R.string.no_conection));
                            navHeaderTxvEndereco.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.red));
                            navHeaderTxvEndereco.setText(getResources().getString(R.string.no_conection));

                            navigationView.getMenu().setGroupEnabled(R.id.nav_menu_grp_com_matricula, false);
                        }
                    } else {
                        // With no active Vinculo, the text becomes a prompt and the items that
                        // need a matricula are disabled.
                        mainTxvMatriculaAtual.setVisibility(View.VISIBLE);

                        mainSpnVinculoAtual.setVisibility(View.GONE);

                        mainTxvMatriculaAtual.setText(getResources().getString(R.string.ative_um_vinculo));
                        // Tapping the prompt opens the Vincular screen directly without touching
                        // the drawer checks.
                        mainTxvMatriculaAtual.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lastSelectedNavMenu = null;
                                changeCurrentView(R.layout.layout_vincular, new VincularController(MainActivity.this), "Caema➩Vincular");
                                drawerNavMenu.closeDrawer(GravityCompat.START);
                            }
                        });

                        navHeaderImvCategoria.setImageResource(R.mipmap.ic_error_icon);

                        navHeaderTxvDocumento.setText(getResources().getString(R.string.sem_dados));

                        navHeaderTxvMatricula.setText(getResources().getString(R.string.sem_dados));
                        navHeaderTxvNome.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                        navHeaderTxvNome.setText(getResources().getString(R.string.sem_dados));
                        navHeaderTxvEndereco.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                        navHeaderTxvEndereco.setText(getResources().getString(R.string.sem_dados));

                        navigationView.getMenu().setGroupEnabled(R.id.nav_menu_grp_com_matricula, false);
                    }
                }
                else
                {
                    // The rotation is attached only once. It is started on the first sync and
                    // rewound on later ones.
                    navHeaderImvCategoria.setImageResource(R.mipmap.ic_sync);
                    if (navHeaderLilCategoria.getAnimation() == null)
                        navHeaderLilCategoria.setAnimation(endlessRotationAnimation);
                    if (!endlessRotationAnimation.hasStarted())
                        navHeaderLilCategoria.startLayoutAnimation();
                    else
                        endlessRotationAnimation.reset();

                    mainSpnVinculoAtual.setVisibility( View.GONE );

                    mainTxvMatriculaAtual.setVisibility( View.VISIBLE );
                    mainTxvMatriculaAtual.setText( getResources().getString( R.string.sincronizando ) );
                    mainTxvMatriculaAtual.setOnClickListener( null );

                    navHeaderTxvDocumento.setText( getResources().getString( R.string.sincronizando ) );

                    navHeaderTxvMatricula.setText( getResources().getString( R.string.sincronizando ) );
                    navHeaderTxvNome.setTextColor( ContextCompat.getColor( MainActivity.this, R.color.white ) );
                    navHeaderTxvNome.setText( getResources().getString( R.string.sincronizando ) );
                    navHeaderTxvEndereco.setTextColor( ContextCompat.getColor( MainActivity.this, R.color.white ) );
                    navHeaderTxvEndereco.setText( getResources().getString( R.string.sincronizando ) );

                    navigationView.getMenu().setGroupEnabled( R.id.nav_menu_grp_com_matricula, false );
                }

                // The flag is cleared before posting, so only the first call schedules this step.
                if (firstUpdate) {
                    firstUpdate = false;

                    // Runs 500 ms later on this thread's looper, which is the UI thread. The
                    // drawer opens only if the idle screen is still shown when the delay expires.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentViewId == idleViewId)
                                openDrawer();

                            MainController.getInstance().appEventHappened( new AppEvent( null, AppEvent.APP_INITIALIZED, null ) );
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Returns the controller bound to the screen now shown, which is null only if a change passed
     * none.
     */
    public GUIController getCurrentUsedGUIController() {
        return currentUsedGUIController;
    }

    /**
     * Permission results are forwarded to MainController; the activity acts on none of them.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        MainController.getInstance().deliverPermissionResults( requestCode, permissions, grantResults );
    }

    /**
     * Exposes the transition shared by all screen changes.
     */
    public Transition getChangeViewTransition()
    {
        return changeViewTransition;
    }

    public boolean isChangeViewTransitionRunning()
    {
        return changeViewTransitionRunning;
    }

    /**
     * Fills the Vinculo selector. The first call creates the adapter; later calls replace its data
     * and reselect the active Vinculo. An empty list hides the selector.
     */
    private void updateSpinner( List< Vinculo > vinculosAsList )
    {
        TransitionManager.beginDelayedTransition( mainSpnVinculoAtual );

        // The copy lets the adapter reorder and remove entries without changing the list
        // MainController returned.
        ArrayList<Vinculo> vinculos = new ArrayList<>( vinculosAsList );

        if( vinculos != null && !vinculos.isEmpty() )
        {
            if( mainSpnVinculoAtual.getAdapter() == null )
                mainSpnVinculoAtual.setAdapter( new VinculosSpinnerAdapter( MainActivity.this, vinculos, mainSpnVinculoAtual ) );
            else
            {
                VinculosSpinnerAdapter spinnerAdapter = (VinculosSpinnerAdapter)mainSpnVinculoAtual.getAdapter();
                spinnerAdapter.setArrayValues( vinculos );
                // setArrayValues has just moved the active Vinculo to the front, so this normally
                // selects position 0.
                mainSpnVinculoAtual.setSelection( spinnerAdapter.getArrayValues().indexOf( MainController.getInstance().getVinculoAtivo() ) );
            }
            mainSpnVinculoAtual.setVisibility( View.VISIBLE );
        }
        else
            mainSpnVinculoAtual.setVisibility( View.GONE );
    }

    /**
     * Backs the app-bar Vinculo selector. The closed view always shows the active Vinculo.
     * Drop-down rows are cards with select, remove and add buttons wired to the three listeners at
     * the end. The active Vinculo is kept first in the list, and any selection commits through
     * MainController.
     */
    public static class VinculosSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
    {
        private final Context context;
        private ArrayList< Vinculo > arrayValues;
        private final LayoutInflater inflater;
        private final Spinner associatedSpinner;
        /**
         * Side the next removed row slides toward; it alternates on every removal.
         */
        private int nextSlideTransitionDirection = Gravity.LEFT;

        public VinculosSpinnerAdapter( Context context, ArrayList< Vinculo > arrayValues, Spinner associatedSpinner )
        {
            this.context = context;
            this.arrayValues = arrayValues;
            // The list is reordered before the selection listener is installed.
            setVinculoAtivoOnTop();
            inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            this.associatedSpinner = associatedSpinner;
            // Any item selection commits that Vinculo. Position 0 holds the active one, so the
            // initial selection the Spinner reports after layout commits the Vinculo that is
            // already active.
            this.associatedSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected( AdapterView< ? > parent, View view, int position, long id )
                {
                    MainController.getInstance().setVinculoAtivoAndCommit( (Vinculo)getItem( position ), null );
                }

                @Override
                public void onNothingSelected( AdapterView< ? > parent )
                {
                    // DO NOTHING!
                }
            } );
        }

        @Override
        public int getCount()
        {
            return arrayValues.size();
        }

        @Override
        public Object getItem( int position )
        {
            return arrayValues.get( position );
        }

        @Override
        public long getItemId( int position )
        {
            // The matricula serves as the row id.
            return arrayValues.get( position ).getMatricula();
        }

        public ArrayList< Vinculo > getArrayValues()
        {
            return arrayValues;
        }

        public void setArrayValues( ArrayList< Vinculo > arrayValues )
        {
            this.arrayValues = arrayValues;
            setVinculoAtivoOnTop();
            notifyDataSetChanged();
        }

        /**
         * Moves the active Vinculo to index 0 by swapping, not shifting. For example, [A, B, C]
         * with C active becomes [C, B, A]. Lists of zero or one entries, a missing active Vinculo,
         * or one already first are left unchanged.
         */
        private void setVinculoAtivoOnTop()
        {
            if( MainController.getInstance().getVinculoAtivo() != null && arrayValues != null && arrayValues.size() > 1 )
            {
                int activeVinculoPosition = arrayValues.indexOf( MainController.getInstance().getVinculoAtivo() );
                // indexOf returns -1 when the active Vinculo is not in the list, and 0 when it is
                // already first; both skip the swap.
                if( activeVinculoPosition > 0 )
                    Collections.swap( arrayValues, 0, activeVinculoPosition );
            }
        }

        /**
         * Builds one drop-down card. The view holder is cached under a keyed tag on first
         * inflation and reused after that. Rows differ by whether they hold the active Vinculo,
         * whether they are last, and whether their Imovel has loaded yet.
         */
        @Override
        public View getDropDownView( int position, View convertView, ViewGroup parent )
        {
            MainSpinnerRowViewHolder holder;
            if( convertView == null )
            {
                convertView = inflater.inflate( R.layout.layout_spinner_vinculos_row, null );
                holder = new MainSpinnerRowViewHolder();
                holder.spinnerVinculosRowTxtMatricula = convertView.findViewById( R.id.spn_vinculos_row_txv_matricula );
                holder.spinnerVinculosRowTxtCategoria = convertView.findViewById( R.id.spn_vinculos_row_txv_categoria );
                holder.spinnerVinculosRowTxtEndereco = convertView.findViewById( R.id.spn_vinculos_row_txv_endereco );
                holder.spinnerVinculosRowTxtNome = convertView.findViewById( R.id.spn_vinculos_row_txv_nome );
                holder.spinnerVinculosRowImvCategoria = convertView.findViewById( R.id.spn_vinculos_row_imv_categoria );
                holder.spinnerVinculosRowImvChecked = convertView.findViewById( R.id.spinner_vinculos_row_imv_checked );
                holder.spinnerVinculosRowCardHeader = convertView.findViewById( R.id.spinner_vinculos_row_card_header );
                holder.spinnerVinculosRowBtnSelecionar = convertView.findViewById( R.id.spinner_vinculos_row_btn_selecionar );
                holder.spinnerVinculosRowBtnRemover = convertView.findViewById( R.id.spinner_vinculos_row_btn_remover );
                holder.spinnerVinculosRowBtnAdicionar = convertView.findViewById( R.id.spinner_vinculos_row_btn_adicionar );
                holder.spinnerVinculosRowCdvCard = convertView.findViewById( R.id.spinner_vinculos_row_cdv_card );
                convertView.setTag( R.id.SPINNER_VINCULOS_VIEWHOLDER_ID_KEY, holder );
            }
            else
                holder = (MainSpinnerRowViewHolder)convertView.getTag( R.id.SPINNER_VINCULOS_VIEWHOLDER_ID_KEY );

            // Tags the row with its Vinculo on every bind, since recycled rows are reused for
            // other positions.
            convertView.setTag( R.id.SPINNER_VINCULOS_VINCULO_ID_KEY, arrayValues.get( position ) );

            holder.spinnerVinculosRowTxtMatricula.setText( String.valueOf( arrayValues.get( position ).getMatricula() ) );

            // The active row gets the check mark and the dark header, and has no select button.
            if( MainController.getInstance().getVinculoAtivo() != null && arrayValues.get( position ).compareTo( MainController.getInstance().getVinculoAtivo() ) == 0 )
            {

                holder.spinnerVinculosRowImvChecked.setVisibility( View.VISIBLE );

                holder.spinnerVinculosRowBtnSelecionar.setVisibility( View.GONE );

                holder.spinnerVinculosRowCardHeader.setBackgroundResource( R.color.colorPrimaryDark );

                // The active card can be removed only when it is the sole entry. With three
                // entries its remove button is hidden; with one it is shown.
                if( arrayValues.size() > 1 )
                    holder.spinnerVinculosRowBtnRemover.setVisibility( View.GONE );
                else
                {
                    holder.spinnerVinculosRowBtnRemover.setVisibility( View.VISIBLE );
                    // Each button carries its Vinculo, holder, row view and parent in tags, so the
                    // shared listeners know which card was tapped.
                    holder.spinnerVinculosRowBtnRemover.setTag( R.id.SPINNER_VINCULOS_VINCULO_ID_KEY, arrayValues.get( position ) );
                    holder.spinnerVinculosRowBtnRemover.setTag( R.id.SPINNER_VINCULOS_VIEWHOLDER_ID_KEY, holder );
                    holder.spinnerVinculosRowBtnRemover.setTag( R.id.SPINNER_VINCULOS_VIEW_ID_KEY, convertView );
                    holder.spinnerVinculosRowBtnRemover.setTag( R.id.SPINNER_VINCULOS_PARENT_ID_KEY, parent );
                    holder.spinnerVinculosRowBtnRemover.setOnClickListener( removeVinculoClickListener );
                }

            }
            else
            {
                holder.spinnerVinculosRowImvChecked.setVisibility( View.INVISIBLE );
                holder.spinnerVinculosRowCardHeader.setBackgroundResource( R.color.colorPrimary );

                holder.spinnerVinculosRowBtnSelecionar.setVisibility( View.VISIBLE );
                holder.spinnerVinculosRowBtnSelecionar.setTag( R.id.SPINNER_VINCULOS_VINCULO_ID_KEY, arrayValues.get( position ) );
                holder.spinnerVinculosRowBtnSelecionar.setTag( R.id.SPINNER_VINCULOS_VIEWHOLDER_ID_KEY, holder );
                holder.spinnerVinculosRowBtnSelecionar.setTag( R.id.SPINNER_VINCULOS_VIEW_ID_KEY, convertView );
                holder.spinnerVinculosRowBtnSelecionar.setTag( R.id.SPINNER_VINCULOS_PARENT_ID_KEY, parent );
                holder.spinnerVinculosRowBtnSelecionar.setOnClickListener( selectVinculoClickListener );

                holder.spinnerVinculosRowBtnRemover.setVisibility( View.VISIBLE );
                holder.spinnerVinculosRowBtnRemover.setTag( R.id.SPINNER_VINCULOS_VINCULO_ID_KEY, arrayValues.get( position ) );
                holder.spinnerVinculosRowBtnRemover.setTag( R.id.SPINNER_VINCULOS_VIEWHOLDER_ID_KEY, holder );
                holder.spinnerVinculosRowBtnRemover.setTag( R.id.SPINNER_VINCULOS_VIEW_ID_KEY, convertView );
                holder.spinnerVinculosRowBtnRemover.setTag( R.id.SPINNER_VINCULOS_PARENT_ID_KEY, parent );
                holder.spinnerVinculosRowBtnRemover.setOnClickListener( removeVinculoClickListener );

            }

            // Only the last card shows the add button; for a list of 4, that is position 3.
            if( position == arrayValues.size() - 1 )
            {
                holder.spinnerVinculosRowBtnAdicionar.setOnClickListener( addVinculoClickListener );
                holder.spinnerVinculosRowBtnAdicionar.setVisibility( View.VISIBLE );
            }
            else
            {
                holder.spinnerVinculosRowBtnAdicionar.setVisibility( View.GONE );
            }

            // With no Imovel loaded yet, the card shows sync placeholders instead of data.
            if( arrayValues.get( position ).getImovel() != null )
            {
                Imovel imovel = arrayValues.get( position ).getImovel();

                holder.spinnerVinculosRowTxtCategoria.setText( imovel.getCategoria() );
                holder.spinnerVinculosRowTxtEndereco.setText( NortenexUtils.extractEnderecoFromImovel( imovel ) );
                holder.spinnerVinculosRowTxtNome.setText( imovel.getNome() );

                // Unlike the drawer header, no blank check is made here; any category other than
                // the two known ones shows the industry icon.
                if( imovel.getCategoria().equals( context.getString( R.string.imovel_categoria_residencial ) ) )
                    holder.spinnerVinculosRowImvCategoria.setImageResource( R.mipmap.ic_home );
                else if( imovel.getCategoria().equals( context.getString( R.string.imovel_categoria_comercial ) ) )
                    holder.spinnerVinculosRowImvCategoria.setImageResource( R.mipmap.ic_commerce );
                else
                    holder.spinnerVinculosRowImvCategoria.setImageResource( R.mipmap.ic_industry );
            }
            else
            {
                holder.spinnerVinculosRowImvCategoria.setImageResource( R.mipmap.ic_sync );
                holder.spinnerVinculosRowTxtCategoria.setText( context.getString( R.string.sincronizando ) );
                holder.spinnerVinculosRowTxtEndereco.setText( context.getString( R.string.sincronizando ) );
                holder.spinnerVinculosRowTxtNome.setText( context.getString( R.string.sincronizando ) );
            }

            // Selecting these TextViews lets them scroll their text if the row layout uses marquee
            // ellipsizing.
            holder.spinnerVinculosRowTxtNome.setSelected( true );
            holder.spinnerVinculosRowTxtEndereco.setSelected( true );

            return convertView;
        }

        /**
         * The closed selector ignores position and always shows the active Vinculo, so an active
         * Vinculo must exist whenever this view is drawn.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            MainSpinnerViewHolder holder;
            if( convertView == null )
            {
                convertView = inflater.inflate( R.layout.layout_spinner_vinculos_view, null );
                holder = new MainSpinnerViewHolder();
                holder.spinnerVinculosViewTxtMatricula = convertView.findViewById( R.id.spinner_vinculos_view_txv_matricula );
                holder.spinnerVinculosViewTxvEndereco = convertView.findViewById( R.id.spinner_vinculos_view_txv_endereco );
                convertView.setTag( holder );
            }
            else
                holder = (MainSpinnerViewHolder)convertView.getTag();

            // Identificando a matricula atual...
            holder.spinnerVinculosViewTxtMatricula.setText( "MATRÍCULA ATUAL: " + String.valueOf( MainController.getInstance().getVinculoAtivo().getMatricula() ) );

            // The address waits on the Imovel; until it loads, the sync text is shown.
            if( MainController.getInstance().getVinculoAtivo().getImovel() != null )
                holder.spinnerVinculosViewTxvEndereco.setText( NortenexUtils.extractEnderecoFromImovel( MainController.getInstance().getVinculoAtivo().getImovel() ) );
            else
                holder.spinnerVinculosViewTxvEndereco.setText( context.getString( R.string.sincronizando ) );

            holder.spinnerVinculosViewTxvEndereco.setSelected( true );

            return convertView;
        }

        class MainSpinnerViewHolder
        {
            TextView spinnerVinculosViewTxtMatricula;
            TextView spinnerVinculosViewTxvEndereco;
        }

        class MainSpinnerRowViewHolder
        {
            TextView spinnerVinculosRowTxtMatricula;
            TextView spinnerVinculosRowTxtCategoria;
            TextView spinnerVinculosRowTxtEndereco;
            TextView spinnerVinculosRowTxtNome;
            ImageView spinnerVinculosRowImvCategoria;
            ImageView spinnerVinculosRowImvChecked;
            RelativeLayout spinnerVinculosRowCardHeader;
            Button spinnerVinculosRowBtnSelecionar;
            Button spinnerVinculosRowBtnRemover;
            Button spinnerVinculosRowBtnAdicionar;
            CardView spinnerVinculosRowCdvCard;
        }

        /**
         * Commits the tapped card's Vinculo, then closes the drop-down.
         */
        private final View.OnClickListener selectVinculoClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                MainController.getInstance().setVinculoAtivoAndCommit( (Vinculo)v.getTag( R.id.SPINNER_VINCULOS_VINCULO_ID_KEY ), null );
                NortenexUtils.hideSpinnerDropDown( associatedSpinner );
            }
        };

        /**
         * Asks for confirmation and then asks MainController to remove the Vinculo. The Runnable
         * given to GenericMessageHandler animates the card out; the list entry itself is dropped
         * only when that animation ends.
         */
        private final View.OnClickListener removeVinculoClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                final Vinculo vinculo = (Vinculo)v.getTag( R.id.SPINNER_VINCULOS_VINCULO_ID_KEY );
                final ViewGroup parent = (ViewGroup)v.getTag( R.id.SPINNER_VINCULOS_PARENT_ID_KEY );
                final View convertView = (View)v.getTag( R.id.SPINNER_VINCULOS_VIEW_ID_KEY );

                NortenexUtils.showOkCancelModalDialogAndExecute( MainController.getInstance().getMainActivity(), "Confirmação", "Tem certeza que deseja remover o vínculo com a matrícula " + vinculo.getMatricula() + "?", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MainController.getInstance().removeVinculo( vinculo, new GenericMessageHandler( false, MainController.getInstance().getMainActivity(), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The first removal slides left, the second right, and so on, from
                                // the field's initial LEFT.
                                TransitionSet set = new TransitionSet();
                                set.addTransition( new Slide( nextSlideTransitionDirection ) );
                                // Alterna o lado da animação a cada remoção.
                                if( nextSlideTransitionDirection == Gravity.LEFT )
                                    nextSlideTransitionDirection = Gravity.RIGHT;
                                else
                                    nextSlideTransitionDirection = Gravity.LEFT;
                                set.addTransition( new Fade() );
                                set.addListener( new TransitionListenerAdapter()
                                {
                                    @Override
                                    public void onTransitionStart( Transition transition )
                                    {

                                    }

                                    @Override
                                    public void onTransitionEnd( Transition transition )
                                    {
                                        // The entry is removed only once the card has animated
                                        // away, so the list does not change while the transition
                                        // is running.
                                        arrayValues.remove( vinculo );
                                        // The row view is made visible again because the adapter
                                        // may reuse it for another Vinculo.
                                        convertView.setVisibility( View.VISIBLE );
                                        notifyDataSetChanged();
                                        if( arrayValues.size() <= 0 )
                                            NortenexUtils.hideSpinnerDropDown( associatedSpinner );
                                    }
                                } );

                                // beginDelayedTransition on the parent must precede hiding the
                                // card so the hide is animated.
                                TransitionManager.beginDelayedTransition( parent, set );
                                convertView.setVisibility( View.GONE );
                            }
                        } ) );
                    }
                } );
            }
        };

        /**
         * Closes the drop-down before MainController opens the Vincular flow.
         */
        private final View.OnClickListener addVinculoClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                NortenexUtils.hideSpinnerDropDown( associatedSpinner );
                MainController.getInstance().goToVincular( false );
            }
        };
    }
}
