/*
 * Renders the whole screen tree from the state held by a SchoolController. SchoolsApp reads the
 * controller's page, user, school and role flags on each recomposition, and from them picks the
 * top bar, the bottom navigation and the body screen. Every button calls back into the controller
 * (navigate, login, refresh, switchSchool), and the changes come back as new state. Host actions
 * such as photo, camera, biometrics, file opening and notification settings arrive as lambdas and
 * are only passed down. AuthScreen covers the signed-out and locked pages with local field state,
 * and CommunityArt draws the welcome picture on a Canvas scaled from its height.
 */
package com.belvirel.schools.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string

/**
 * Root composable. Its layout is chosen by three controller facts: whether a user is set (top
 * bar), whether a school is also set (bottom bar), and the current page (body and back behaviour).
 */
@Composable
fun SchoolsApp(c: SchoolController, onPhoto: () -> Unit, onCamera: () -> Unit, onBiometric: (() -> Unit) -> Unit, onFile: (String, String, String) -> Unit, onNotifications: () -> Unit) {
  val snack = remember { SnackbarHostState() }
  // The effect restarts whenever c.message changes. showSnackbar suspends until the snackbar is
  // dismissed or times out, and only then is dismissMessage called. If a new message replaces the
  // old one first, Compose cancels the effect, so that earlier dismiss call never runs.
  LaunchedEffect(c.message) { c.message?.let { snack.showSnackbar(it); c.dismissMessage() } }
  // Being signed in means only that c.user is non-null. Every authed check below depends on it,
  // including the top bar, the inline error box and the back-arrow header.
  val authed = c.user != null
  // Top-level pages. A page outside this list, other than SCHOOLS, gets the back-arrow header row
  // with a title from pageTitle.
  val shell = listOf(Page.HOME, Page.STUDENTS, Page.ACTIVITY, Page.CALENDAR, Page.COMMUNICATIONS, Page.ATTENDANCE, Page.SCHOOL, Page.PROFILE)
  // Back handling is disabled on WELCOME, HOME and LOCKED, so the system back gesture there falls
  // through to the default handler instead of navigating inside the app.
  BackHandler(enabled = c.page !in listOf(Page.WELCOME, Page.HOME, Page.LOCKED)) {
    // Back goes to the parent page: auth subpages go to WELCOME, detail pages go to their list,
    // and SCHOOLS goes to PROFILE. Any other page falls to HOME. For example, TUITION goes to HOME
    // here, while the header arrow sends it to SCHOOL.
    c.navigate(when (c.page) { Page.LOGIN, Page.MAGIC, Page.ACTIVATE -> Page.WELCOME; Page.EVENT -> Page.CALENDAR; Page.COMMUNICATION -> Page.COMMUNICATIONS; Page.MOVEMENTS -> Page.ATTENDANCE; Page.STUDENT -> Page.STUDENTS; Page.GROUP -> Page.GROUPS; Page.SCHOOLS -> Page.PROFILE; else -> Page.HOME })
  }
  Scaffold(
    topBar = { if (authed) Column(Modifier.statusBarsPadding()) {
      Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        SchoolBrandMark(c)
        // Switching school is blocked while c.writing is true, and so are the navigation items.
        // Refresh is gated by c.busy instead.
        TextButton(onClick = c::switchSchool, Modifier.weight(1f), enabled = !c.writing, contentPadding = PaddingValues(horizontal = 12.dp)) {
          // Falls back to the fixed label when no school is selected, or when the school's
          // display_name string is null.
          Column(Modifier.weight(1f)) { Text("brightpath campus", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant); Text(c.school?.string("display_name") ?: "Mis escuelas", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface) }
          Icon(Icons.Outlined.ExpandMore, "Cambiar escuela")
        }
        IconButton(onClick = c::refresh, enabled = !c.busy) { Icon(Icons.Outlined.Refresh, "Actualizar") }
      }
      // The progress bar sits inside the top bar, so it appears only for signed-in users. The auth
      // screen shows busy state through its button instead.
      if (c.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    } },
    bottomBar = { if (authed && c.school != null) NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
      // Branch order matters: consultation users get the three-item bar even if hasLearning is
      // also true. In the default bar, the STUDENTS label checks isStudent before isLearner, so a
      // user with both flags sees "Mi expediente".
      val items = when { c.isConsultation -> listOf(Triple(Page.HOME, Icons.Outlined.Home, "Resumen"), Triple(Page.TUITION, Icons.Outlined.Payments, "Mensualidades"), Triple(Page.PROFILE, Icons.Outlined.PersonOutline, "Cuenta")); c.hasLearning -> listOf(Triple(Page.HOME, Icons.Outlined.Home, "Inicio"), Triple(Page.CALENDAR, Icons.Outlined.CalendarMonth, "Agenda"), Triple(Page.COMMUNICATIONS, Icons.Outlined.MailOutline, "Mensajes"), Triple(Page.ATTENDANCE, Icons.Outlined.EventAvailable, "Asistencia"), Triple(Page.SCHOOL, Icons.Outlined.Dashboard, "Más")); else -> listOf(Triple(Page.HOME, Icons.Outlined.Home, "Inicio"), Triple(Page.STUDENTS, Icons.Outlined.PeopleAlt, if (c.isStudent) "Mi expediente" else if (c.isLearner) "Mis hijos" else "Alumnos"), Triple(Page.ACTIVITY, Icons.Outlined.Article, "Diario"), Triple(Page.SCHOOL, Icons.Outlined.Dashboard, "Escuela"), Triple(Page.PROFILE, Icons.Outlined.PersonOutline, "Cuenta")) }
      // An item counts as selected on its own page or on one of its child pages. For example,
      // c.page == EVENT lights the CALENDAR item. The SCHOOL item also lights for its many
      // subpages that have no item of their own in the bar, so in the learning bar, which has no
      // STUDENTS or PROFILE item, "Más" stays lit on those pages.
      items.forEach { (page, icon, label) -> NavigationBarItem(c.page == page || (page == Page.CALENDAR && c.page == Page.EVENT) || (page == Page.COMMUNICATIONS && c.page == Page.COMMUNICATION) || (page == Page.ATTENDANCE && c.page == Page.MOVEMENTS) || (page == Page.SCHOOL && items.none { it.first == c.page } && c.page in listOf(Page.STUDENTS, Page.STUDENT, Page.ACTIVITY, Page.PROFILE, Page.GROUPS, Page.GROUP, Page.STAFF, Page.USERS, Page.CHANGES, Page.SETTINGS, Page.TUITION, Page.PUNCTUALITY, Page.ACADEMY)), { c.navigate(page) }, { Icon(icon, label) }, modifier = Modifier.testTag("nav_${page.name}"), enabled = !c.writing, label = { Text(label, style = MaterialTheme.typography.labelSmall) }) }
    } },
    snackbarHost = { SnackbarHost(snack) }, containerColor = MaterialTheme.colorScheme.background, contentWindowInsets = WindowInsets.safeDrawing
  ) { pad ->
    Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopCenter) {
      // Keying on user and school throws away all remembered state below when either one changes.
      // Text fields, scroll positions and similar state from one account or school are therefore
      // not carried into the next.
      key(c.userId, c.schoolId) { Column(Modifier.widthIn(max = 720.dp).fillMaxWidth().fillMaxHeight()) {
        // The shared error box shows only when authed, because AuthScreen draws c.error itself and
        // the message would otherwise appear twice.
        if (authed) c.error?.let { Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) { MessageBox(it, true) } }
        if (authed && c.page !in shell && c.page != Page.SCHOOLS) Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
          // The arrow's parent mapping matches BackHandler for detail pages, but it sends every
          // other page to SCHOOL rather than HOME.
          IconButton(onClick = { c.navigate(when (c.page) { Page.EVENT -> Page.CALENDAR; Page.COMMUNICATION -> Page.COMMUNICATIONS; Page.MOVEMENTS -> Page.ATTENDANCE; Page.STUDENT -> Page.STUDENTS; Page.GROUP -> Page.GROUPS; else -> Page.SCHOOL }) }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Volver") }
          Text(pageTitle(c.page), style = MaterialTheme.typography.titleLarge)
        }
        // Animates on each c.page change. The new screen fades in over 170 ms while sliding in
        // from the right by 1/24 of its width (20 px on a 480 px wide container), and the old one
        // fades out over 110 ms.
        AnimatedContent(c.page, transitionSpec = { fadeIn(tween(170)) + slideInHorizontally(tween(170)) { it / 24 } togetherWith fadeOut(tween(110)) }, label = "screen") { page ->
          if (c.isConsultation && page !in listOf(Page.WELCOME, Page.LOGIN, Page.MAGIC, Page.ACTIVATE, Page.LOCKED, Page.SCHOOLS)) ConsultationScreen(c)
          else when (page) { Page.LOGIN, Page.MAGIC, Page.ACTIVATE, Page.WELCOME, Page.LOCKED -> AuthScreen(c, onBiometric); Page.HOME -> if (c.school != null) HomeScreen(c) else SchoolPicker(c); Page.SCHOOLS -> SchoolPicker(c); Page.STUDENTS -> StudentsScreen(c); Page.STUDENT -> StudentScreen(c, onFile); Page.CALENDAR -> CalendarScreen(c); Page.EVENT -> CalendarEventScreen(c); Page.COMMUNICATIONS -> CommunicationsScreen(c); Page.COMMUNICATION -> CommunicationScreen(c); Page.ATTENDANCE -> if (c.hasLearning) LearningAttendanceScreen(c) else AttendanceScreen(c); Page.MOVEMENTS -> AttendanceScreen(c); Page.SCHOOL -> SchoolMenu(c); Page.TUITION -> TuitionScreen(c); Page.PUNCTUALITY -> PunctualityScreen(c); Page.ACTIVITY -> ActivityScreen(c); Page.GROUP, Page.GROUPS -> if (c.school?.string("slug") == "moonbelly") AcademyGroupsScreen(c) else GroupsScreen(c); Page.STAFF -> StaffScreen(c); Page.USERS -> UsersScreen(c); Page.CHANGES -> ChangesScreen(c); Page.SETTINGS -> SettingsScreen(c); Page.ACADEMY -> AcademyScreen(c); Page.PROFILE -> ProfileScreen(c, onPhoto, onCamera, onBiometric, onNotifications) }
        }
      } }
    }
  }
}

/**
 * Titles for the header row. Any page not listed, including the shell pages, gets the generic
 * fallback.
 */
internal fun pageTitle(page: Page): String = when (page) { Page.GROUP, Page.GROUPS -> "Grupos"; Page.EVENT -> "Actividad"; Page.COMMUNICATION -> "Comunicado"; Page.MOVEMENTS -> "Entradas y salidas"; Page.STUDENT -> "Expediente"; Page.ATTENDANCE -> "Asistencia"; Page.TUITION -> "Mensualidades"; Page.PUNCTUALITY -> "Puntualidad"; Page.STAFF -> "Personal"; Page.USERS -> "Usuarios"; Page.CHANGES -> "Solicitudes"; Page.SETTINGS -> "Configuración"; Page.ACADEMY -> "Aprendizaje"; else -> "Mi escuela" }

/**
 * Drives the WELCOME, LOCKED, LOGIN, MAGIC and ACTIVATE pages from one layout, branching on c.page
 * to pick which fields and which controller call apply.
 */
@Composable
private fun AuthScreen(c: SchoolController, onBiometric: (() -> Unit) -> Unit) {
  // Field values live only in this composable; the controller receives them only when the submit
  // button is pressed.
  var identifier by remember { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  var confirmation by remember { mutableStateOf("") }
  // Toggles masking on the main password field only. The confirmation field is always masked.
  var visible by remember { mutableStateOf(false) }
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(28.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      Surface(shape = RoundedCornerShape(13.dp), color = MaterialTheme.colorScheme.primary) { Icon(Icons.Outlined.School, null, Modifier.padding(8.dp).size(20.dp)) }
      Text("brightpath campus", style = MaterialTheme.typography.titleLarge)
    }
    if (c.page == Page.WELCOME) {
      Spacer(Modifier.height(10.dp))
      CommunityArt(Modifier.fillMaxWidth().height(218.dp))
      Text("La escuela,\ncontigo.", style = MaterialTheme.typography.displayLarge)
      Text("Sus días, sus logros y los pequeños detalles que importan. Familia y escuela, en un mismo lugar.", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
      PrimaryButton("Entrar a mi cuenta", modifier = Modifier.testTag("welcome_login")) { c.navigate(Page.LOGIN) }
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Lock, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("Tu escuela crea y autoriza tu acceso.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    } else if (c.page == Page.LOCKED) {
      Spacer(Modifier.height(60.dp))
      Icon(Icons.Outlined.Fingerprint, null, Modifier.size(72.dp), tint = MaterialTheme.colorScheme.primary)
      Text("Un espacio\npara tu escuela.", style = MaterialTheme.typography.headlineLarge)
      Text("Desbloquea para continuar.", color = MaterialTheme.colorScheme.onSurfaceVariant)
      // Unlocking goes through the host: c.unlock is handed to onBiometric as a callback, so it
      // runs only if the host invokes it.
      PrimaryButton("Desbloquear", busy = c.busy) { onBiometric { c.unlock() } }
      // Clears the controller's vault before going to LOGIN, so this path leaves the lock screen
      // for a full sign-in with identifier and password.
      TextButton(onClick = { c.vault.clear(); c.navigate(Page.LOGIN) }) { Text("Usar contraseña") }
    } else {
      TextButton(onClick = { c.navigate(Page.WELCOME) }, contentPadding = PaddingValues(0.dp)) { Text("Volver") }
      Text(when (c.page) { Page.MAGIC -> "Volvamos\na conectar."; Page.ACTIVATE -> "Te damos la\nbienvenida."; else -> "Qué bueno\ntenerte aquí." }, style = MaterialTheme.typography.displayMedium)
      Text(if (c.page == Page.MAGIC) "Te enviaremos un enlace para entrar sin contraseña." else if (c.page == Page.ACTIVATE) "Elige una contraseña para activar tu cuenta." else "Entra para ver lo que pasa en tu escuela.", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
      // MAGIC and LOGIN need an identifier. ACTIVATE hides this field, and its submit ignores the
      // identifier.
      if (c.page != Page.ACTIVATE) OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth().testTag("login_identifier"), label = { Text("Correo electrónico") }, leadingIcon = { Icon(Icons.Outlined.MailOutline, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, shape = RoundedCornerShape(16.dp))
      // Shown on LOGIN and ACTIVATE. MAGIC sends a link, so it needs no password.
      if (c.page != Page.MAGIC) OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth().testTag("login_password"), label = { Text(if (c.page == Page.ACTIVATE) "Nueva contraseña" else "Contraseña") },
        trailingIcon = { IconButton(onClick = { visible = !visible }) { Icon(if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, if (visible) "Ocultar contraseña" else "Mostrar contraseña") } },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, shape = RoundedCornerShape(16.dp))
      if (c.page == Page.ACTIVATE) OutlinedTextField(confirmation, { confirmation = it }, Modifier.fillMaxWidth(), label = { Text("Confirmar contraseña") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, shape = RoundedCornerShape(16.dp))
      c.error?.let { MessageBox(it, true) }
      // Activation needs a 12+ character password typed twice; otherwise an identifier (and a password unless using a magic link)
      val ready = if (c.page == Page.ACTIVATE) password.length >= 12 && password == confirmation else identifier.isNotBlank() && (c.page == Page.MAGIC || password.isNotBlank())
      // Worked values for ready: on ACTIVATE, an 11-character password typed twice gives false. On
      // LOGIN, an identifier with a blank password gives false, while the same input on MAGIC
      // gives true.
      PrimaryButton(if (c.page == Page.MAGIC) "Enviar enlace" else if (c.page == Page.ACTIVATE) "Activar mi cuenta" else "Entrar", ready, c.busy, Modifier.testTag("login_submit")) {
        // Dispatches to the controller by page. ACTIVATE passes only the new password to
        // consumeMagic.
        when (c.page) { Page.MAGIC -> c.requestMagic(identifier); Page.ACTIVATE -> c.consumeMagic(password); else -> c.login(identifier, password) }
      }
      // The magic-link entry point appears only on LOGIN. From MAGIC or ACTIVATE, the way back is
      // the "Volver" button to WELCOME.
      if (c.page == Page.LOGIN) TextButton(onClick = { c.navigate(Page.MAGIC) }, Modifier.align(Alignment.CenterHorizontally)) { Text("Entrar con un enlace") }
    }
  }
}

/**
 * Draws a house, a tree and a sun using shapes only. Colours come from the theme, plus a few fixed
 * ones.
 */
@Composable
private fun CommunityArt(modifier: Modifier) {
  val primary = MaterialTheme.colorScheme.primary
  val bg = MaterialTheme.colorScheme.primaryContainer
  Canvas(modifier) {
    // Drawing units scale with the canvas height (200 units tall)
    val u = size.height / 200
    // The house is centred at 53% of the width, but every horizontal extent is in height-based
    // units. The leftmost point, the ground line at x - 132u, stays inside the canvas only when
    // the width is at least about 249u, which is roughly 271 dp at the 218 dp height used by the
    // caller.
    val x = size.width * 0.53f
    drawRoundRect(bg, cornerRadius = CornerRadius(28 * u))
    // The sun, radius 26 units, sits up and to the right of the roof.
    drawCircle(Color(0xFFF4D47A), 26 * u, Offset(x + 90 * u, 44 * u))
    // The house body spans x-78 to x+76 horizontally and 62 to 180 vertically.
    drawRoundRect(primary, Offset(x - 78 * u, 62 * u), Size(154 * u, 118 * u), CornerRadius(16 * u))
    // The roof's base at y 69 overlaps the body's top by 7 units, so no gap shows between them.
    // Its apex is at y 17.
    val roof = Path().apply { moveTo(x - 96 * u, 69 * u); lineTo(x - 1 * u, 17 * u); lineTo(x + 94 * u, 69 * u); close() }
    drawPath(roof, primary)
    // Three windows 26 units wide, starting 36 units apart, so each gap is 10 units. All share the
    // row from y 88 to 117.
    listOf(-50f, -14f, 22f).forEach { a -> drawRoundRect(Color(0xFFE1F1F1), Offset(x + a * u, 88 * u), Size(26 * u, 29 * u), CornerRadius(7 * u)) }
    // The door spans x-15 to x+15, which centres it, and its bottom meets the body's bottom edge
    // at y 180.
    drawRoundRect(Color(0xFFF4D47A), Offset(x - 15 * u, 135 * u), Size(30 * u, 45 * u), CornerRadius(12 * u))
    // The tree crown is drawn before the trunk, so the trunk line, from y 151 to 187, paints over
    // the lower part of the crown.
    drawCircle(Color(0xFF86BEAE), 35 * u, Offset(x - 111 * u, 145 * u))
    drawLine(primary, Offset(x - 111 * u, 151 * u), Offset(x - 111 * u, 187 * u), 6 * u)
    // The ground line at y 183 lies 3 units below the house bottom and crosses the trunk, which
    // ends 4 units lower.
    drawLine(primary, Offset(x - 132 * u, 183 * u), Offset(x + 103 * u, 183 * u), 2 * u)
  }
}
