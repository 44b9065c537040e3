/*
 * Enumerates the kinds of navigation handler the app tells apart, from browsers, media players and
 * readers to tables, inbox and settings, with Undefined first and NoHandler last.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum HandlerType {
    Undefined,
    App,
    AuthBrowser,
    AuthLogin,
    Feedback,
    Structure,
    SubTabs,
    Table,
    Grid,
    Reader,
    CarouselTable,
    MediaDetail,
    EventDetail,
    MediaDownloads,
    PlayAudio,
    PlayVideo,
    Prompt,
    StreamVideo,
    MoreInfo,
    InternalBrowser,
    ExternalBrowser,
    RSSList,
    PDF,
    Share,
    Bible,
    AppDetail,
    Locations,
    Authentication,
    sPub,
    Email,
    Phone,
    Home,
    Inbox,
    InboxDetail,
    Settings,
    NoHandler
}
