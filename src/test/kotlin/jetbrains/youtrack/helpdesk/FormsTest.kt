/*
 * Tests help-desk feedback forms end to end. It covers creating, cloning, updating and deleting
 * forms, both through the settings' feedbackForms sub-resource and over HTTP at
 * admin/feedbackForms. It also covers their access rules, their blocks and bound custom fields,
 * the allowed-origins bean, bundle usage, name resolvers and locale retranslation. Helpers build
 * request-like wrappers whose values are only sent, then push them through doCreate or updateFrom
 * inside transactions. A shared AtomicInteger keeps logins, field names and origins distinct
 * across tests.
 */
package jetbrains.youtrack.helpdesk

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.group.singleGroupFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.persistence.*
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.channel.ChannelTypeAware
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.*
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.app.*
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.*
import jetbrains.youtrack.core.security.*
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.helpdesk.gaprest.*
import jetbrains.youtrack.helpdesk.gaprest.form.*
import jetbrains.youtrack.helpdesk.persistent.*
import jetbrains.youtrack.helpdesk.plugin.*
import jetbrains.youtrack.helpdesk.templates.helpdeskProjectTemplate
import jetbrains.youtrack.scripts.persistent.*
import jetbrains.youtrack.start.Host
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.lang.reflect.Proxy
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.ListResourceBundle
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.*
import javax.ws.rs.core.*
import kotlin.reflect.jvm.isAccessible

class FormsTest : HostTest() {
    /**
     * Constructs the plugin extension directly, not from the context, and asks it for the
     * project's settings wrapper.
     */
    private fun settings(project: XdProject) = HelpDeskProjectPluginExtension().get(XodusDatabase.wrap(Project::class.java, project.entity))

    /** The settings' feedbackForms sub-resource, from the factory its delegate names. */
    @Suppress("UNCHECKED_CAST")
    private fun formsOf(project: XdProject): XodusChildEntitySequenceResource<ProjectHelpDeskSettings, FeedbackForm> {
        // Kotlin reflection refuses getDelegate unless the property is made accessible first.
        val (settings, property) = settings(project) to ProjectHelpDeskSettings::feedbackForms.apply { isAccessible = true }
        val delegate = property.getDelegate(settings) as PropertyDelegate<ProjectHelpDeskSettings, Collection<FeedbackForm>>
        return (delegate.resourceFactory as ResourceFactory<ProjectHelpDeskSettings, Collection<FeedbackForm>>)
            .getSubResourceForEntity(settings, property, MetaData(property, delegate)) as XodusChildEntitySequenceResource<ProjectHelpDeskSettings, FeedbackForm>
    }

    /** A wrapper as read from request JSON. */
    private fun <T : Entity> T.sent(vararg values: Pair<String, Any?>): T = apply { values.forEach { (k, v) -> send(k, v) } }

    /**
     * Sends only an id, making the wrapper a reference to an existing entity.
     */
    private fun <T : Entity> T.ref(id: String): T = sent("id" to id)

    /**
     * "title" is sent first, so a caller's own title sent later wins: the clone test's
     * form("title" to "Plain") ends up titled "Plain".
     */
    private fun form(vararg values: Pair<String, Any?>) = FeedbackForm().sent("title" to "T", *values)

    private fun create(project: XdProject, form: FeedbackForm, cloneFrom: String? = null): XdFeedbackForm = try {
        // The proxy stands in for the servlet request: getParameter("cloneFrom") answers with
        // cloneFrom and every other call answers null; args is read only for getParameter.
        gapRequest = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletRequest::class.java)) { _, m, args ->
            if (m.name == "getParameter" && args[0] == "cloneFrom") cloneFrom else null
        } as HttpServletRequest
        // doCreate runs in its own transaction, and the result is the persistent form behind the
        // returned wrapper.
        transactional { formsOf(project).doCreate(form).xdEntity }
    } finally {
        // Clearing the request in finally keeps a cloneFrom value from reaching later calls, even
        // when creation throws.
        gapRequest = null
    }

    /** A call of admin/feedbackForms over HTTP. */
    private fun admin(method: String, path: String = "", json: String? = null, user: String = auth("admin", "http-test")): HttpResponse<String> =
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(api.resolve("admin/feedbackForms$path")).header("Content-Type", "application/json")
            .header("Authorization", user)
            .method(method, json?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * Sets a known password so the user can log in over HTTP, then returns that user's basic-auth
     * header.
     */
    private fun login(user: XdUser) = transactional { PasswordGenerator.setFor(user, "pw"); auth(user.login, "pw") }

    /** The basic-auth header of a new user who holds ADMIN_READ_APP only, outside every project team. */
    private fun appReader() = login(transactional { XdUser.new { login = "reader-${counter.incrementAndGet()}" }.apply { globalRoles.add(XdRole.new { name = "reader"; permissions = listOf(Permission.ADMIN_READ_APP) }) } })

    /** Creates (or clones) a form over HTTP; the answer is the stored form as FeedbackForm JSON. */
    private fun adminCreate(json: String, cloneFrom: String? = null): XdFeedbackForm {
        // cloneFrom travels as a query parameter on the POST.
        val answer = admin("POST", cloneFrom?.let { "?cloneFrom=$it" } ?: "", json)
        // The response body is the failure message, so a refused call shows why.
        assertEquals(200, answer.statusCode(), answer.body())
        val node = ObjectMapper().readTree(answer.body())
        // Looks up the stored form by the id in the answer and checks that the stored title
        // matches the answered one; !! fails the test if nothing was stored.
        return transactional { XdFeedbackForm.tryFindById(node["id"].asText())!!.also { assertEquals(it.title, node["title"].asText()) } }
    }

    private fun wrap(form: XdFeedbackForm) = XodusDatabase.wrap(FeedbackForm::class.java, form.entity)

    /**
     * updateFrom gets a fresh wrapper holding only the given keys; the inline-only update in the
     * blocks test shows that keys not sent, such as blocks, are left alone.
     */
    private fun update(form: XdFeedbackForm, vararg values: Pair<String, Any?>) = transactional { wrap(form).updateFrom(FeedbackForm().sent(*values)) }

    /**
     * Each text becomes a text block whose ordinal is its index, so "a", "b", "c" get 0, 1 and 2.
     */
    private fun newForm(project: XdProject, title: String = "Form", vararg texts: String): XdFeedbackForm = transactional {
        XdFeedbackForm.new {
            parent = project.helpDeskSettings; this.title = title
            texts.forEachIndexed { i, t -> blocks.add(XdTextFeedbackBlock.new { text = t; ordinal = i }) }
        }
    }

    /** A user in the project's team, whose team role holds only the given permissions. */
    private fun member(project: XdProject, vararg permissions: Permission): XdUser = transactional {
        XdUser.new { login = "forms-${counter.incrementAndGet()}" }.also {
            project.team.users.add(it)
            // With permissions given, the project's team role is replaced for every team member;
            // with none, the existing role stays.
            if (permissions.isNotEmpty()) project.teamRole = XdRole.new { name = "forms role"; this.permissions = permissions.toList() }
        }
    }

    private fun <T> withProperty(key: String, value: String, block: () -> T): T {
        // setProperty returns the previous value, which the finally block puts back, or clears the
        // key if there was none.
        val old = System.setProperty(key, value)
        try { return block() } finally { if (old == null) System.clearProperty(key) else System.setProperty(key, old) }
    }

    private fun XdProject.addField(type: CustomFieldType, isPrivate: Boolean = false): XdProjectCustomField = transactional {
        // The counter gives each prototype a distinct name, so repeated calls never find the same
        // field.
        XdCustomFieldPrototype.new { name = "Field ${counter.incrementAndGet()}"; this.type = type }
            .findOrCreateProjectCustomField(this).also { it.isPrivate = isPrivate }
    }

    /**
     * Sends a new custom-field block that references the project field by id alone.
     */
    private fun fieldBlock(field: XdProjectCustomField) = CustomFieldFeedbackBlock().sent("projectField" to ProjectCustomField().ref(field.xdId))

    /**
     * Lists (text, ordinal) pairs in ordinal order; the cast fails if a form holds a non-text
     * block.
     */
    private fun XdFeedbackForm.texts() = blocks.toList().sortedBy { it.ordinal }.map { (it as XdTextFeedbackBlock).text to it.ordinal }

    @Test
    fun `forms are created under the settings with uuid, colour schemes and author, and the first is the default`() {
        val project = newProject()
        val first = create(project, form("blocks" to listOf(TextFeedbackBlock().sent("text" to "Hi"))))
        // Forms made after the first are not defaults, whether isDefault is sent as false or, over
        // HTTP, not sent at all.
        val second = create(project, form("isDefault" to false))
        val third = adminCreate("""{"title":"T","parent":{"id":"${settings(project).id}"}}""")
        transactional {
            assertEquals(listOf(first, second, third), project.helpDeskSettings.feedbackForms.toList())
            assertTrue(first.isDefault && !second.isDefault && !third.isDefault)
            assertNotEquals(first.uuid, second.uuid)
            // The two colour schemes of a form are separate entities.
            assertNotEquals(first.lightColorScheme, first.darkColorScheme)
            assertEquals(Host.admin, first.author)
            assertEquals(listOf("Hi" to 0), first.texts())
        }
    }

    @Test
    fun `captcha is on by default when it is set up or the default-form flag is on`() {
        val project = newProject()
        fun captcha() = create(project, form()).let { transactional { it.useCaptcha } }
        // No captcha keys and no flag, so captcha is off.
        assertFalse(captcha())
        assertTrue(withProperty("jetbrains.youtrack.noCaptchaForm", "true") { captcha() })
        // Both captcha keys together also turn captcha on by default.
        assertTrue(withProperty("captcha.publicKey", "pub") { withProperty("captcha.privateKey", "key") { captcha() } })
    }

    @Test
    fun `update applies the sent values, updates and reorders blocks with an id, creates new ones and deletes the rest`() {
        val project = newProject()
        newForm(project, "Other")
        // The "Other" form shows that the update touches only its target form.
        val form = newForm(project, "Old", "a", "b", "c")
        val (a, b) = transactional { form.blocks.toList().sortedBy { it.ordinal }.map { it.xdId } }
        // Sent blocks: b by id with new text, a new text "n", and a by id with ordinal 7; c is not
        // sent.
        update(form, "title" to "New", "useCaptcha" to true, "isDefault" to true,
            "lightColorScheme" to FeedbackFormColorScheme().sent("accentColor" to "#123456"),
            "blocks" to listOf(TextFeedbackBlock().ref(b).sent("text" to "b2"), TextFeedbackBlock().sent("text" to "n"),
                TextFeedbackBlock().ref(a).sent("ordinal" to 7)))
        transactional {
            assertEquals("New", form.title)
            assertTrue(form.useCaptcha && form.isDefault)
            assertEquals("#123456", form.lightColorScheme.accentColor)
            // Traced result: b gets ordinal 0 and "n" gets 1 from their list positions, a keeps
            // its sent 7, and c is deleted.
            assertEquals(listOf("b2" to 0, "n" to 1, "a" to 7), form.texts())
            // The block with the lowest ordinal still has b's id, so blocks sent with an id are
            // updated in place, not recreated.
            assertEquals(b, form.blocks.toList().minBy { it.ordinal }.xdId)
        }
        update(form, "inline" to true)
        // An update that sends no blocks leaves all three in place.
        assertEquals(3, transactional { form.blocks.toList().size })
    }

    @Test
    fun `reading a form needs basic read of its project and anything else its update, the admin resource ADMIN_READ_APP`() {
        val project = newProject()
        val form = newForm(project)
        val reader = member(project, Permission.READ_PROJECT_BASIC)
        val outsider = member(newProject())
        transactional {
            // READ_PROJECT_BASIC is enough to read a form, but not to update it; a member of
            // another project cannot read it.
            assertTrue(form.isAccessible(Operation.READ, reader) && form.isAccessible(Operation.UPDATE, Host.admin))
            assertFalse(form.isAccessible(Operation.UPDATE, reader) || form.isAccessible(Operation.READ, outsider))
        }
        principalManager.setPrincipal(reader)
        assertThrows<ForbiddenException> { transactional { wrap(form).assertUpdateAccess() } }
        // The admin resource itself refuses a user without ADMIN_READ_APP.
        assertThrows<ForbiddenException> { FeedbackFormResource().assertAccess() }
    }

    @Test
    fun `a form is cloned within its project with its own uuid, colour schemes and blocks`() {
        val project = newProject()
        val source = newForm(project, "Source", "a", "b")
        transactional { source.lightColorScheme.accentColor = "#abcdef" }
        // One clone goes through the sub-resource and one over HTTP with an empty body; both must
        // copy the source's title.
        val copies = listOf(create(project, form(), cloneFrom = source.xdId), adminCreate("{}", cloneFrom = source.xdId))
        transactional {
            copies.forEach {
                assertEquals("Source", it.title)
                assertEquals(project.helpDeskSettings, it.parent)
                assertNotEquals(source.uuid, it.uuid)
                // Each clone gets its own colour-scheme entity holding the same accent colour.
                assertNotEquals(source.lightColorScheme, it.lightColorScheme)
                assertEquals("#abcdef", it.lightColorScheme.accentColor)
                assertEquals(source.texts(), it.texts())
                // Cloned blocks carry the same texts and ordinals but are new entities.
                assertTrue(it.blocks.toList().none { block -> block in source.blocks.toList() })
            }
        }
    }

    @Test
    fun `cloning refuses forms of other projects and falls back to a plain create for an unknown id`() {
        val project = newProject()
        val other = newForm(newProject(), "Other")
        // Even the admin is refused a clone of another project's form.
        assertThrows<ForbiddenException> { create(project, form(), cloneFrom = other.xdId) }
        // An id that matches no form makes cloneFrom ignored, so a plain form is created with the
        // sent title.
        assertEquals("Plain", create(project, form("title" to "Plain"), cloneFrom = "99-99999").let { transactional { it.title } })

        principalManager.setPrincipal(member(project))
        // A team member without permissions is told the source form does not exist, not that it is
        // forbidden.
        assertThrows<NotFoundException> { create(project, form(), cloneFrom = other.xdId) }
        // Over HTTP, a user who holds only ADMIN_READ_APP gets 403.
        assertEquals(403, admin("POST", "?cloneFrom=${other.xdId}", "{}", user = appReader()).statusCode())
    }

    @Test
    fun `admin feedbackForms lists, creates, updates and deletes forms over HTTP as stored, and refuses non-admins, others' forms, a form without title and unknown ids`() {
        val project = newProject()
        val form = newForm(project, "Listed")
        val id = transactional { form.xdId }
        // fields=title limits each listed form to its title.
        assertTrue("Listed" in ObjectMapper().readTree(admin("GET", "?fields=title").body()).map { it["title"].asText() })
        // POST to /id updates that form and answers with it.
        assertEquals("Renamed", ObjectMapper().readTree(admin("POST", "/$id?fields=title", """{"title":"Renamed"}""").body())["title"].asText())
        assertEquals("Renamed", transactional { form.title })
        val untitled = admin("POST", "", """{"parent":{"id":"${settings(project).id}"}}""")
        // A form without a title is refused with 400, and the body names the title.
        assertEquals(400 to true, untitled.statusCode() to untitled.body().contains("title"), untitled.body())
        // A team member without the admin app permission cannot even list forms.
        assertEquals(403, admin("GET", user = login(member(project))).statusCode())
        val reader = appReader()
        assertEquals(403, admin("POST", "", """{"title":"No","parent":{"id":"${settings(project).id}"}}""", user = reader).statusCode())
        assertEquals(403, admin("DELETE", "/$id", user = reader).statusCode())
        // After the refused calls the project still has only the renamed form.
        assertEquals(listOf("Renamed"), transactional { project.helpDeskSettings.feedbackForms.toList().map { it.title } })
        // Surrounding spaces in the sent title are trimmed before storing.
        adminCreate("""{"title":"  Printer help  ","parent":{"id":"${settings(project).id}"}}""").let { assertEquals("Printer help", transactional { it.title }) }
        assertEquals(204, admin("DELETE", "/$id").statusCode())
        assertNull(transactional { XdFeedbackForm.tryFindById(id) })
        // Deleting again gives 404 because the id no longer exists.
        assertEquals(404, admin("DELETE", "/$id").statusCode())
    }

    @Test
    fun `a new custom-field block binds its field and keeps it, shown through prototype wrappers to whom can't read it`() {
        val project = newProject()
        val (first, second) = listOf(project.addField(singleEnumFieldType, isPrivate = true), project.addField(singleEnumFieldType))
        val form = newForm(project)
        update(form, "blocks" to listOf(fieldBlock(first)))
        val block = transactional { form.blocks.first() as XdCustomFieldFeedbackBlock }
        // Sending the same block by id with another field leaves the block bound to the first
        // field.
        update(form, "blocks" to listOf(fieldBlock(second).ref(block.xdId)))
        fun shown() = transactional { (wrap(form).blocks.single() as CustomFieldFeedbackBlock).let { it.projectField to it.getPeriodFieldPattern() } }
        // The default period pattern given for the block is "1w 1d 1h 1m".
        assertEquals(first.xdId to "1w 1d 1h 1m", shown().let { (field, pattern) -> (field as ProjectCustomField).id to pattern })
        principalManager.setPrincipal(member(project, Permission.READ_PROJECT_BASIC))
        // first is private, so a member with basic read gets its project field as a prototype
        // wrapper with the same id and the prototype's name.
        val wrapper = shown().first as FeedbackFormProjectCustomWrapper
        assertEquals(first.xdId, wrapper.id)
        assertEquals(transactional { first.prototype.name }, transactional { wrapper.field!!.name })
    }

    @Test
    fun `group, user and state-machine fields are refused for blocks`() {
        val project = newProject()
        val stateField = project.addField(singleEnumFieldType)
        transactional {
            val name = stateField.prototype.name
            // The plugin's rule declares a state machine on stateField's name and is attached to
            // the project, which marks that enum field as driven by a state machine.
            XdPlugin.new { this.name = "forms-flow-${counter.incrementAndGet()}" }.also { plugin ->
                plugin.entries.add(XdPluginEntry.new {
                    this.name = "flow"
                    script = "exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.stateMachine(" +
                        "{ title: 'Flow', fieldName: '$name', requirements: { f: { name: '$name', type: 'enum[1]' } } });"
                })
            }.attach(project)
        }
        val form = newForm(project)
        // Each of the three fields must be refused with BadRequest as a block.
        listOf(project.addField(singleGroupFieldType), project.addField(singleUserFieldType), stateField).forEach { field ->
            assertThrows<BadRequestException> { update(form, "blocks" to listOf(fieldBlock(field))) }
        }
        // The refused updates stored no block.
        assertTrue(transactional { form.blocks.toList().isEmpty() })
    }

    @Test
    fun `the origins provider follows the forms' allowed origins`() {
        // A bound property reference, so each origins() call reads the bean's current value.
        val origins = (Host.context.getBean("helpdeskFormOriginsProvider") as HelpdeskFormOriginsProviderImpl)::helpdeskFormAllowedOrigins
        val project = newProject()
        val (a, b, c) = (1..3).map { "https://o${counter.incrementAndGet()}.test" }
        val form = create(project, form("allowedOrigins" to "$a, $b"))
        assertTrue(origins().containsAll(listOf(a, b)))
        update(form, "allowedOrigins" to c)
        // Replacing allowedOrigins with c adds c and drops a.
        assertTrue(c in origins() && a !in origins())
        // Removing the form through the settings collection removes its origins too.
        transactional { (settings(project).feedbackForms as MutableCollection).remove(wrap(form)) }
        assertFalse(c in origins())
    }

    @Test
    fun `each form using a bundle is listed once`() {
        // The help-desk template gives the project a default form and a type field with a bundle.
        val project = transactional {
            helpdeskProjectTemplate.getProjectBuilder().apply {
                name = "Forms desk ${counter.incrementAndGet()}"; shortName = "FD${counter.get()}"; leader = Host.admin
            }.buildProject()
        }
        val second = newForm(project, "Second")
        transactional {
            val typeField = project.fields.toList().single { it.prototype == issueType.prototype } as XdBundleProjectCustomField
            val default = project.helpDeskSettings.defaultForm!!
            // Both forms get a block bound to the type field.
            listOf(default, second).forEach { it.blocks.add(XdCustomFieldFeedbackBlock.new { projectField = typeField }) }
            val usages = Host.context.getBean(FeedbackFormBundleUsageAnalyzer::class.java).getUsages(typeField.bundle!!)
            // Sorting by id makes the check independent of the analyzer's order; each form must
            // appear exactly once.
            assertEquals(listOf(default, second).sortedBy { it.xdId }, usages.map { it.targetEntity }.sortedBy { it.xdId })
        }
    }

    @Test
    fun `channel names are given read-only and forms map to their REST class`() {
        val form = newForm(newProject(), "Form name")
        val channel = transactional { XdPluginChannel.new { name = "Channel name" } }
        listOf(Triple(FeedbackFormNameValueResolverFactory::class.java, form, "Form name"),
            Triple(PluginChannelNameValueResolverFactory::class.java, channel, "Channel name")).forEach { (factory, xd, name) ->
                val resolver = Host.context.getBean(factory).create(object : IterableWrapperFactory {}, null, EntityMetaData(xd.entity.type), "name")
                transactional {
                    assertEquals(name, resolver.get(xd.entity))
                    // The false flag asks about reading and the true flag about writing: the name
                    // can be read but not written.
                    assertTrue(resolver.isAccessible(xd.entity, null, false) && !resolver.isAccessible(xd.entity, null, true))
                    // Writing the name through the resolver throws IllegalAccessException.
                    assertThrows<IllegalAccessException> { resolver.set(xd.entity, "x") }
                }
            }
        // Exactly one ChannelTypeAware bean handles XdFeedbackForm, and it maps that class to the
        // FeedbackForm REST class.
        val typeAware = Host.context.getBeansOfType(ChannelTypeAware::class.java).values.single { it.getPersistentClass() == XdFeedbackForm }
        assertEquals(FeedbackForm::class.java, typeAware.getGapClass())
    }

    @Test
    fun `untouched default texts are retranslated on a locale switch, edited ones stay`() {
        val project = newProject()
        val field = project.addField(singleEnumFieldType)
        // Takes the value of each bundle entry: index 0 is the type description and index 1 the
        // confirmation text.
        val (en, de) = FormsTestMessages().contents.map { it[1] } to FormsTestMessages_de().contents.map { it[1] }
        val (kept, translated) = newForm(project) to newForm(project)
        transactional {
            kept.confirmationText = "Edited"
            // The translated form keeps the English defaults untouched, while kept holds an edited
            // text.
            translated.confirmationText = en[1] as String
            translated.blocks.add(XdCustomFieldFeedbackBlock.new { projectField = field; description = en[0] as String })
        }
        val translator = Host.context.getBean(HelpdeskDefaultFormHintsTranslator::class.java)
        fun texts() = transactional { listOf(translated.blocks.first().description, translated.confirmationText, kept.confirmationText) }
        // Points the l10n bundle at the test messages, so the translator sees only these two
        // texts.
        withProperty("l10n.bundle", FormsTestMessages::class.java.name) {
            transactional { translator.toLocale(Locale.ENGLISH, Locale.GERMAN) }
            // Only the untouched texts turn German; the edited one stays "Edited".
            assertEquals(de + "Edited", texts())
            // Switches back while the test bundle is still set.
            transactional { translator.toLocale(Locale.GERMAN, Locale.ENGLISH) }
        }
        // After the property is restored, the untouched texts are English again and the edited one
        // is unchanged.
        assertEquals(en + "Edited", texts())
    }

    companion object {
        /**
         * Shared counter for logins, field names, plugin names and origins.
         */
        private val counter = AtomicInteger()
    }
}

/** The two default texts in English and German, as a message bundle for the translator test. */
class FormsTestMessages : ListResourceBundle() {
    /**
     * Key-value pairs read by ListResourceBundle; this base bundle is the English one.
     */
    public override fun getContents(): Array<Array<Any>> =
        arrayOf(arrayOf("helpdesk.type.description", "Which kind?"), arrayOf("helpdesk.form.confirmation", "Thanks."))
}

/**
 * The underscore is the locale suffix that ResourceBundle looks for when loading the German
 * bundle, which breaks Kotlin's class naming rule.
 */
@Suppress("ClassName")
class FormsTestMessages_de : ListResourceBundle() {
    /**
     * Same keys as the base bundle, with the German values.
     */
    public override fun getContents(): Array<Array<Any>> =
        arrayOf(arrayOf("helpdesk.type.description", "Welche Art?"), arrayOf("helpdesk.form.confirmation", "Danke."))
}
