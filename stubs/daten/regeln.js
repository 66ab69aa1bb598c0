// Rules package of the server replacement: the electrical check and the completeness check,
// both computed from their input alone. The server signs it; regelVersion = SHA-256 of this code.
var RalvivikRegeln = {
  // Judges each measurement against its applicable limit (max / min); GREATER_THAN readings only
  // say "above the value", so they pass a minimum and fail a maximum.
  elektrocheck: function (input) {
    var anwendbar = input.grenzwerte.filter(function (g) { return g.applicable === true; });
    var ergebnisse = anwendbar.map(function (g) {
      var m = input.messungen.filter(function (x) {
        return x.measurementDefinitionId === g.measurementDefinitionId &&
          (x.conditionId || null) === (g.conditionId || null);
      })[0];
      if (!m || m.value === null) return { measurementDefinitionId: g.measurementDefinitionId, result: "INCOMPLETE" };
      var groesser = m.valueQualifier === "GREATER_THAN";
      var ok = true;
      if (g.max !== undefined && g.max !== null) ok = !groesser && m.value <= g.max;
      if (g.min !== undefined && g.min !== null) ok = ok && m.value >= g.min;
      return { measurementDefinitionId: g.measurementDefinitionId, value: m.value, result: ok ? "PASS" : "FAIL" };
    });
    var hat = function (r) { return ergebnisse.some(function (e) { return e.result === r; }); };
    var gesamt = hat("FAIL") ? "FAIL" : hat("INCOMPLETE") ? "INCOMPLETE" : input.pruefmittel === null ? "MANUAL_REVIEW" : "PASS";
    return { ok: true, overallResult: gesamt, ergebnisse: ergebnisse };
  },

  // Lists the required points that the event still lacks.
  vollstaendigkeit: function (input) {
    var ev = input.event, kat = input.kategorie, fehlt = [];
    var neu = function (code, label) { fehlt.push({ code: code, label: label }); };
    if (!ev.completionGateActive) return { ready: true, missing: [] };
    if (ev.visualInspectionGateActive && ev.visualInspectionResults.length === 0) neu("SICHTPRUEFUNG", "Sichtprüfung");

    var fp = input.funktionspruefungen, erledigt = ev.functionalTestResults.map(function (r) { return r.definitionId; });
    var pflicht = fp.kategorieZuordnungen.length > 0
      ? fp.kategorieZuordnungen.filter(function (z) { return z.required; }).map(function (z) { return z.functionalTestDefinitionId; })
      : fp.definitionen.filter(function (d) { return d.required && !d.isArchived; }).map(function (d) { return d.id; });
    pflicht.forEach(function (id) {
      if (erledigt.indexOf(id) < 0) {
        var d = fp.definitionen.filter(function (x) { return x.id === id; })[0];
        neu("FUNKTION:" + id, "Funktionsprüfung " + (d ? d.name : id));
      }
    });

    if (kat.measurementRequired && kat.messprofilVersion !== null) {
      kat.messprofilVersion.items.filter(function (i) { return i.required; }).forEach(function (i) {
        var gemessen = {};
        ev.measurementRuns.forEach(function (r) {
          if (r.measurementDefinitionId === i.measurementDefinitionId && r.spectrumId === i.spectrumId)
            r.values.forEach(function (v) { gemessen[v.positionId] = true; });
        });
        if (!i.positions.every(function (p) { return gemessen[p.positionId]; }))
          neu("MESSUNG:" + i.id, "Messung " + i.measurementDefinition.name + (i.spectrum ? " " + i.spectrum.label : ""));
      });
    }

    if (kat.aktivesElektroProfil && ev.electricalTestRuns.length === 0) neu("ELEKTRO", "Elektrocheck");
    var durchgefallen = ev.electricalTestRuns.some(function (r) { return r.overallResultV2 === "FAILED"; });
    if (durchgefallen && ev.findings.length === 0) neu("ELEKTRO_BEFUND", "Befund zum nicht bestandenen Elektrocheck");
    var schwer = ev.findings.some(function (f) { return f.isSevere === true; });
    if (schwer && ev.measures.length === 0) neu("MASSNAHME", "Maßnahme zum schweren Mangel");
    return { ready: fehlt.length === 0, missing: fehlt };
  }
};
