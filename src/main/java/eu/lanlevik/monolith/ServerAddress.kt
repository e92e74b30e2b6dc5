package eu.lanlevik.monolith

import java.net.URL
import java.util.Locale

/**
 * Сервер задаётся адресом, как в браузере: полным URL, `host:port`
 * или одним именем хоста.
 */
object ServerAddress {

    /** Адрес облачного сервера. */
    const val CLOUD_URL = "https://cloud.service.example"

    /** Порт, который подставляется локальному (LAN) хосту без порта. */
    const val DEFAULT_PORT = 8765

    /**
     * Эталонная запись адреса: со схемой, без хвостового слеша.
     * Явная схема http/https остаётся (в нижнем регистре); `host:port`
     * без схемы получает `http://`; локальный хост — `http://` и
     * DEFAULT_PORT; остальные хосты — `https://`.
     */
    fun normalize(input: String): String {
        val s = input.trim().trimEnd('/')
        if (s.isEmpty()) return ""

        val scheme = s.indexOf("://")
        if (scheme > 0 && s.substring(0, scheme).lowercase(Locale.US)
                .let { it == "http" || it == "https" }) {
            // Схему приводим к нижнему регистру, остальное не трогаем.
            return s.substring(0, scheme).lowercase(Locale.US) + s.substring(scheme)
        }

        // Всё, что идёт после первого `/`, — путь адреса. Без пути
        // `substringBefore` отдаёт строку целиком, и путь пустой.
        val host = s.substringBefore('/')
        val path = s.substring(host.length)
        return when {
            // остался `host:port` — ему нужен протокол
            host.contains(':') -> "http://$s"
            isLanHost(host) -> "http://$host:$DEFAULT_PORT$path"
            else -> "https://$host$path"
        }
    }

    /** Хост локальный: для него протокол http и порт DEFAULT_PORT. */
    fun isLanHost(host: String): Boolean {
        val h = host.trim().lowercase(Locale.US)
        // Пустой хост считается локальным.
        if (h.isEmpty()) return true
        // Локальные имена: localhost и mDNS-зона `.local`.
        if (h == "localhost" || h.endsWith(".local")) return true
        // Имя без точки считается именем в локальной сети.
        if ('.' !in h) return true
        // С точкой локальным считается только адрес из цифр и точек.
        return h.all { it.isDigit() || it == '.' }
    }

    /** Адрес указывает на облачный сервер. */
    fun isCloud(input: String): Boolean {
        val url = normalize(input).lowercase(Locale.US)
        // Двоеточие после домена — порт того же сервера.
        return url == CLOUD_URL || url.startsWith("$CLOUD_URL/") ||
            url.startsWith("$CLOUD_URL:")
    }

    /** Хост локальный или из частной сети IPv4. */
    fun isPrivateHost(host: String): Boolean {
        // `.local` — только mDNS-имя с непустой частью перед зоной.
        val h = host.trim().lowercase(Locale.US).removePrefix("[").removeSuffix("]")
        if (h == "localhost" || ".local" == h.takeLast(6) && h.length > 6 || h == "::1") {
            return true
        }
        val parts = h.split('.')
        if (parts.size != 4 || parts.any { it.isEmpty() || it.length > 3 || !it.all { c -> c in '0'..'9' } }) {
            return false
        }
        val octets = parts.map { it.toInt() }
        if (octets.any { it > 255 }) return false
        val (a, b) = octets
        return a == 10 || a == 127 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) ||
            (a == 169 && b == 254)
    }

    /** Оба адреса после нормализации имеют один origin: схему, хост и порт. */
    fun sameOrigin(a: String, b: String): Boolean {
        val ua = try { URL(normalize(a)) } catch (e: Exception) { return false }
        val ub = try { URL(normalize(b)) } catch (e: Exception) { return false }
        return ua.protocol.equals(ub.protocol, true) &&
            ua.host.equals(ub.host, true) &&
            port(ua) == port(ub)
    }

    /**
     * Можно ли отправлять девайс-код по адресу `url`: только в origin `base`,
     * причём по https или по http к локальному/приватному хосту.
     */
    fun mayCarryDeviceCode(url: URL, base: String): Boolean {
        val b = try { URL(base) } catch (e: Exception) { return false }
        if (!url.protocol.equals(b.protocol, true)) return false
        if (!url.host.equals(b.host, true)) return false
        if (port(url) != port(b)) return false
        return when (url.protocol.lowercase(Locale.US)) {
            "https" -> true
            "http" -> isPrivateHost(url.host)
            else -> false
        }
    }

    /** Явный порт адреса или порт схемы по умолчанию. */
    private fun port(u: URL): Int = if (u.port >= 0) u.port else u.defaultPort
}
