/*
 * Plays a rotating list of ad pages in an embedded browser. prepare looks up the cash register for
 * this machine and owner to find a schedule id, falling back to the shop's id when the register's
 * is empty. It then loads that schedule's ad list into playList and builds a Swing timer. Each
 * tick of the timer fetches one ad's URL and display time, points the browser at the URL, and
 * re-arms the timer for the next ad. play and stop only start and stop that timer, so prepare must
 * run first, or play does nothing.
 */
package com.jalratro.crosslink.retail.ad.client;

import com.jalratro.crosslink.retail.ad.intf.Ad;
import com.jalratro.crosslink.retail.ad.intf.AdSchedule;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.client.DefaultEmbeddedBrowser;
import com.jalratro.workbench.client.EmbeddedBrowser;
import com.jalratro.workbench.util.URLParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.Timer;

public class AdPlayerPanel extends JPanel {
    /**
     * initBrowser picks the browser from a system property, falling back to
     * DefaultEmbeddedBrowser.
     */
    private EmbeddedBrowser browser = null;

    /**
     * This is the second record set returned by AdSchedule.get. The timer reads each record's
     * AD_ID from it.
     */
    private RecordSet playList = null; // AdSchedule RecordSet

    /**
     * This indexes playList, advances after each tick, and wraps to 0.
     */
    private int playIndex = 0;

    /**
     * The timer stays null unless prepare finds a non-empty playlist; play and stop do nothing
     * while it is null.
     */
    private Timer rotationTimer = null;

    public AdPlayerPanel() {
        try {
            // Setup errors are only printed, so the panel is still created.
            initBrowser();
        } catch (Exception e) {
            e.printStackTrace();
        } // try-catch
    }

    private void initBrowser() throws Exception {
        setLayout(new BorderLayout(0, 0));

        // Try to locate the embedded browser class
        String browserClassName = System
                .getProperty("desktop_embedded_browser"); //$NON-NLS-1$

        // A non-empty property names a class that is instantiated through its no-argument
        // constructor. Any failure is printed and leaves browser null, so the default is used.
        if (browserClassName != null && browserClassName.length() > 0) {
            try {
                browser = (EmbeddedBrowser) Class.forName(
                        browserClassName).newInstance();
            } catch (Throwable t) {
                System.out.println(ExceptionFormat.format(t));
            }
        } // if

        if (browser == null) {
            browser = new DefaultEmbeddedBrowser();
        }

        // The chosen browser is added as a Component, so any implementation named by the property
        // must also be a Component.
        add((Component) browser, BorderLayout.CENTER);
    }

    /*****************************************************************************
     * Public methods
     *****************************************************************************/

    public Object prepare() throws Exception {
        CashRegister cashRegisterStub = new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);

        VariantHolder dataHolder = new VariantHolder();
        VariantHolder messageHolder = new VariantHolder();

        // The holder is seeded with an empty record set for the call to fill.
        dataHolder.value = new TransientRecordSet();

        // The register is looked up by the MACHINE_ID and OWNER_ID environment values. A false
        // result becomes an exception carrying the returned message.
        if (!cashRegisterStub
                .get(new Object[] {
                        (String) Consumer.getDefaultConsumer().getEnv(
                                "MACHINE_ID"),  //$NON-NLS-1$
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                "OWNER_ID") }, dataHolder, messageHolder)) { //$NON-NLS-1$
            throw new Exception((String) messageHolder.value);
        }

        // Only the first record of the register data is read.
        BigDecimal shopId = ((RecordSet) dataHolder.value).getRecord(0)
                .getField("SHOP_ID").getNumber(); //$NON-NLS-1$
        String adsId = ((RecordSet) dataHolder.value).getRecord(0)
                .getField("ADS_ID").getString(); //$NON-NLS-1$

        // An empty ADS_ID on the register means the shop's ADS_ID is used instead.
        if (adsId.length() == 0) {
            // From Shop
            Shop shopStub = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);

            // Shop.get receives a four-slot array in which only slot 0 is pre-created; ADS_ID is
            // read from that slot.
            TransientRecordSet[] shopSets = new TransientRecordSet[4];
            shopSets[0] = new TransientRecordSet();
            dataHolder.value = shopSets;

            if (!shopStub.get(shopId, dataHolder, messageHolder)) {
                throw new Exception((String) messageHolder.value);
            }

            adsId = ((RecordSet[]) dataHolder.value)[0].getRecord(0).getField("ADS_ID").getString(); //$NON-NLS-1$
        }

        // If no schedule id is found, playList stays null and no timer is created. prepare returns
        // null either way.
        if (adsId.length() > 0) {
            AdSchedule adScheduleStub = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).newStub(AdSchedule.class);

            // Schedule data comes back as two sets, and the ad list is the set at index 1.
            dataHolder.value = new TransientRecordSet[] {
                               new TransientRecordSet(), new TransientRecordSet() };

            if (!adScheduleStub.get(adsId, dataHolder, messageHolder)) {
                throw new Exception((String) messageHolder.value);
            }

            playList = ((RecordSet[]) dataHolder.value)[1];

            // Prepare rotation
            playIndex = 0;

            final Ad adStub = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).newStub(Ad.class);
            // These holders are shared across all timer ticks and overwritten by each Ad.get call.
            final VariantHolder adHolder = new VariantHolder();
            final VariantHolder playMessageHolder = new VariantHolder();

            adHolder.value = new TransientRecordSet();

            if (playList.recordCount() > 0) {
                // The zero delay makes the first ad load as soon as play starts the timer. Each
                // tick stops the timer itself, so it fires only once per restart.
                rotationTimer = new Timer(0, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        rotationTimer.stop(); // Timer will be restarted if next rotation's necessary

                        try {
                            // Play next in playlist
                            String newUrl = null;
                            int returnDelay = 0;

                            // If the fetch fails, newUrl stays null and returnDelay stays 0.
                            if (adStub
                                    .get(
                                            playList.getRecord(
                                                    playIndex).getField("AD_ID").getString(), adHolder,  //$NON-NLS-1$
                                            playMessageHolder)) {
                                newUrl = URLParser
                                        .parse(((RecordSet) adHolder.value)
                                                .getRecord(0)
                                                .getField("AD_URL").getString()); //$NON-NLS-1$
                                returnDelay = ((RecordSet) adHolder.value)
                                        .getRecord(0).getField("SECONDS") //$NON-NLS-1$
                                        .getNumber().intValue();
                            }

                            // A blank or missing URL leaves the browser on its current page.
                            if (newUrl != null && newUrl.trim().length() > 0) {
                                browser.gotoSite(new URL(newUrl));
                            } // if

                            // Set next rotation
                            ++playIndex;

                            // With 3 ads, playIndex runs 0, 1, 2, then back to 0.
                            if (playIndex >= playList.recordCount()) {
                                playIndex = 0;
                            } // if

                            // The delay is in seconds: SECONDS of 15 waits 15000 ms before the
                            // next tick. A value of 0, or a failed fetch, leaves the timer
                            // stopped, so rotation halts on the current ad.
                            if (returnDelay > 0) {
                                rotationTimer.setInitialDelay(returnDelay * 1000);
                                rotationTimer.restart();
                            } // if
                        } catch (Exception ex) {
                            // Log exception here
                            System.out.println(ex.getMessage());
                        } // try-catch
                    }
                });
            } // if
        } // if

        // The result is always null; prepare works only through the fields it sets.
        return null;
    } // prepare()

    public RecordSet getPlayList() {
        return playList;
    }

    public void play() {
        // This starts rotation only if prepare built a timer.
        if (rotationTimer != null) {
            rotationTimer.start();
        } // if
    }

    public void stop() {
      if (rotationTimer != null) {
          rotationTimer.stop();
      } // if
    }
} // AdPlayerPanel
